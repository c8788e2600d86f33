package com.jaltenia.core.config;

/**
 * Stand-in for the host: the global settings, filled from application settings by
 * GlobalPropertiesCache.
 */
public class GlobalProperties {

    private final boolean remoteActive;

    private final Boolean uaEnable;

    private final TokenProperties tokenProperties;

    public GlobalProperties(boolean remoteActive, Boolean uaEnable, TokenProperties tokenProperties) {
        this.remoteActive = remoteActive;
        this.uaEnable = uaEnable;
        this.tokenProperties = tokenProperties;
    }

    public boolean isRemoteActive() {
        return remoteActive;
    }

    public Boolean getUaEnable() {
        return uaEnable;
    }

    public TokenProperties getTokenProperties() {
        return tokenProperties;
    }
}
