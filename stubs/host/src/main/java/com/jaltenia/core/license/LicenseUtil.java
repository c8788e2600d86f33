package com.jaltenia.core.license;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host: reads the licence from the jaltenia.license.* settings instead of a
 * licence file. It checks nothing.
 */
@Component("coreLicenseUtil")
public class LicenseUtil {

    private final Environment environment;

    public LicenseUtil(Environment environment) {
        this.environment = environment;
    }

    public License getFromFile() {
        return new License(environment.getProperty("jaltenia.license.type"), environment.getProperty("jaltenia.license.token"),
                environment.getProperty("jaltenia.license.identifier"));
    }
}
