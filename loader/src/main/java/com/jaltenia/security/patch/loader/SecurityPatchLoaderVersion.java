/*
 * Holds the loader's own version string as an interface constant.
 */
package com.jaltenia.security.patch.loader;

/**
 * 安全包加载器的版本号
 */
public interface SecurityPatchLoaderVersion {
    String VERSION = "1.2.1";
}
