package com.jaltenia.security;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host: the login filter's allowed URL patterns (jaltenia.security.allowed-patterns).
 */
@Component("SecurityProperties")
@ConfigurationProperties(prefix = "jaltenia.security")
public class SecurityProperties {

    private String[] allowedPatterns;

    public String[] getAllowedPatterns() {
        return allowedPatterns;
    }

    public void setAllowedPatterns(String[] allowedPatterns) {
        this.allowedPatterns = allowedPatterns;
    }
}
