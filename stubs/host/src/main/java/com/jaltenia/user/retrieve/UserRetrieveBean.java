package com.jaltenia.user.retrieve;

/**
 * Stand-in for the host: a cached contact-binding retrieval, seeded from host-data.json.
 */
public class UserRetrieveBean {

    private Long bizId;

    private String authId;

    private Long feeUserId;

    private UserAuthResult userAuthResult;

    public Long getBizId() {
        return bizId;
    }

    public String getAuthId() {
        return authId;
    }

    public Long getFeeUserId() {
        return feeUserId;
    }

    public UserAuthResult getUserAuthResult() {
        return userAuthResult;
    }
}
