package com.jaltenia.security.core;

import com.jaltenia.security.authc.AuthenticatedToken;

/**
 * Stand-in for the host: the current request's authentication.
 */
public class SecurityContext {

    private AuthenticatedToken authenticationToken;

    public AuthenticatedToken getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(AuthenticatedToken authenticationToken) {
        this.authenticationToken = authenticationToken;
    }
}
