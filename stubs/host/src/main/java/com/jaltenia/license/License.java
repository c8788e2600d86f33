package com.jaltenia.license;

/**
 * Stand-in for the host: the installed licence, as read by LicenseUtil.
 */
public class License {

    private final String licenseType;

    private final String token;

    private final String identifier;

    public License(String licenseType, String token, String identifier) {
        this.licenseType = licenseType;
        this.token = token;
        this.identifier = identifier;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getToken() {
        return token;
    }

    public String getIdentifier() {
        return identifier;
    }
}
