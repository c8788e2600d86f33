package com.jaltenia.security.authc;

import com.jaltenia.tenant.Tenant;

/**
 * Stand-in for the host: a signed-in session's token; its principal is the user's tenant.
 */
public class AuthenticatedToken {

    private final Tenant principal;

    public AuthenticatedToken(Tenant principal) {
        this.principal = principal;
    }

    public Tenant getPrincipal() {
        return principal;
    }
}
