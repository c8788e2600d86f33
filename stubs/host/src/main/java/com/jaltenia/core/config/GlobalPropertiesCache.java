package com.jaltenia.core.config;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host: gives the global settings, read from the jaltenia.remote.active,
 * jaltenia.ua.enable and jaltenia.token.* settings.
 */
@Component("globalPropertiesCache")
public class GlobalPropertiesCache {

    private final Environment environment;

    public GlobalPropertiesCache(Environment environment) {
        this.environment = environment;
    }

    public GlobalProperties get() {
        TokenProperties tokenProperties = new TokenProperties(environment.getProperty("jaltenia.token.token"),
                environment.getProperty("jaltenia.token.secret"));
        return new GlobalProperties(environment.getProperty("jaltenia.remote.active", Boolean.class, true),
                environment.getProperty("jaltenia.ua.enable", Boolean.class, true), tokenProperties);
    }
}
