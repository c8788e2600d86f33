package com.jaltenia.core.config;

/**
 * Stand-in for the host: the activation key and secret.
 */
public class TokenProperties {

    private final String token;

    private final String secret;

    public TokenProperties(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
