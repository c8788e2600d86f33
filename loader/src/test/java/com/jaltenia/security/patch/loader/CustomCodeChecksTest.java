/*
 * Calls three static checks of CustomCodeRequestWrapper directly, loaded from the patch jar that
 * the loader scans, without starting the host. The checks are comment stripping, whitespace
 * removal before calls, and import validation. Each test feeds source text through reflection and
 * compares the returned string or Boolean.
 */
package com.jaltenia.security.patch.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CustomCodeRequestWrapper's comment, method-call and import checks, with the values of the built
 * patch jar's security.rsc.
 */
class CustomCodeChecksTest {

    private static Class<?> wrapper;

    @BeforeAll
    static void load() throws Exception {
        // The wrapper class is only inside the patch jar, so a URLClassLoader over that jar is
        // chained to the test class loader to resolve it.
        URL jar = Paths.get(SecurityLibManager.SECURITY_JAR_PATH).toUri().toURL();
        wrapper = new URLClassLoader(new URL[] {jar}, CustomCodeChecksTest.class.getClassLoader())
                .loadClass("com.jaltenia.security.patch.filter.wrapper.CustomCodeRequestWrapper");
    }

    static Object call(String method, String code) throws Exception {
        // Each checked method is public static with one String parameter, hence the null receiver.
        return wrapper.getMethod(method, String.class).invoke(null, code);
    }

    @Test
    void commentsAreRemovedOutsideLiterals() throws Exception {
        assertEquals("a  b \nc \"//kept /* too */\" '/'\n", call("removeAllComments", "a /* x\n y */ b // z\nc \"//kept /* too */\" '/'\n"));
        // Escaped quotes and backslashes must not end a literal early, so "//kept" stays and only
        // the trailing // z goes.
        assertEquals("\"\\\"//kept\" \"\\\\\" '\\\\' \n", call("removeAllComments", "\"\\\"//kept\" \"\\\\\" '\\\\' // z\n"));
    }

    @Test
    void spacesBeforeACallAreRemovedOutsideLiterals() throws Exception {
        // Spaces and newlines before "(" go outside literals, so "getRuntime ()" becomes
        // "getRuntime()" while the "exec (" inside quotes stays.
        assertEquals("Runtime.getRuntime().exec(cmd); \"exec (\"; int a = 1;", call("formatMethodCalls", "Runtime.getRuntime ().exec \n (cmd); \"exec (\"; int a = 1;"));
        assertEquals("\"\\\\\"; '\\\\'; exec(cmd);", call("formatMethodCalls", "\"\\\\\"; '\\\\'; exec (cmd);"));
    }

    @Test
    void importsMustBeSingleAllowedAndPlain() throws Exception {
        // A package line, an allowed import and a static import pass. A java.io import, a
        // wildcard, a doubled space after import, and a stray second semicolon each fail.
        assertEquals(true, call("checkCodeForInvalidImports", "package p;\nimport java.util.List;\nimport static java.util.Collections.emptyList;\nclass A {}"));
        assertEquals(false, call("checkCodeForInvalidImports", "import java.io.File;\nclass A {}"));
        assertEquals(false, call("checkCodeForInvalidImports", "import java.util.*;\nclass A {}"));
        assertEquals(false, call("checkCodeForInvalidImports", "import  java.util.List;\nclass A {}"));
        assertEquals(false, call("checkCodeForInvalidImports", "import java.util.List; ;\nclass A {}"));
    }
}
