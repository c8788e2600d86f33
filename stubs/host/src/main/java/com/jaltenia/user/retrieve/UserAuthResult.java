package com.jaltenia.user.retrieve;

import com.jaltenia.tenant.AuthStep;

/**
 * Stand-in for the host: the outcome of a retrieval's identity check.
 */
public class UserAuthResult {

    private AuthStep authStep;

    public AuthStep getAuthStep() {
        return authStep;
    }
}
