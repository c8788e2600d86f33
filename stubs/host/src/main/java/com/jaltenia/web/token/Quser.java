package com.jaltenia.web.token;

import com.jaltenia.user.User;

/**
 * Stand-in for the host: the cached view of a tenant's user.
 */
public class Quser {

    private final User user;

    public Quser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
