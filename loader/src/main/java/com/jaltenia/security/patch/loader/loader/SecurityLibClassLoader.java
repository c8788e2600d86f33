/*
 * A URLClassLoader over the given jar URLs, keeping the standard parent-first delegation and
 * adding nothing.
 */
package com.jaltenia.security.patch.loader.loader;

import java.net.URL;
import java.net.URLClassLoader;

public class SecurityLibClassLoader extends URLClassLoader {

    public SecurityLibClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

}
