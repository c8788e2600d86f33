package com.jaltenia.core.compiling.javac;

/**
 * Stand-in for the host's compiler helper: renames the first declared class of a source.
 */
public class JavaDynamicCompiler {

    public static String renameClassName(String source, String className) {
        return source.replaceFirst("\\bclass\\s+[A-Za-z_$][\\w$]*", "class " + className);
    }
}
