package com.jaltenia.security.core;

import com.jaltenia.security.authc.AuthenticatedToken;

/**
 * Stand-in for the host: the current principal, from SecurityContextHolder.
 */
public class SecurityUtils {

    public static Object getPrincipal() {
        AuthenticatedToken token = SecurityContextHolder.getContext().getAuthenticationToken();
        return token == null ? null : token.getPrincipal();
    }
}
