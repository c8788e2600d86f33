package com.jaltenia.core;

/**
 * Stand-in for the host: the server version and build date, read from system properties so they
 * are known before any bean exists.
 */
public class Version {

    public static String getServer() {
        return System.getProperty("jaltenia.version.server", "4.3.5");
    }

    public static String getDate() {
        return System.getProperty("jaltenia.version.date", "20240601");
    }
}
