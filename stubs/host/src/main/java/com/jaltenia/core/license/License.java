package com.jaltenia.core.license;

/**
 * Stand-in for the host's licence of 2.x servers: the same as com.jaltenia.license.License.
 */
public class License extends com.jaltenia.license.License {

    public License(String licenseType, String token, String identifier) {
        super(licenseType, token, identifier);
    }
}
