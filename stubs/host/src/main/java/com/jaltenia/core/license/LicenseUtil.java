package com.jaltenia.core.license;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host's licence reader of 2.x servers: the licence of com.jaltenia.license.LicenseUtil.
 */
@Component("coreLicenseUtil")
public class LicenseUtil {

    private final com.jaltenia.license.LicenseUtil licenseUtil;

    public LicenseUtil(com.jaltenia.license.LicenseUtil licenseUtil) {
        this.licenseUtil = licenseUtil;
    }

    public License getFromFile() {
        com.jaltenia.license.License license = licenseUtil.getFromFile();
        return new License(license.getLicenseType(), license.getToken(), license.getIdentifier());
    }
}
