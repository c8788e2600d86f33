package com.jaltenia.company.auth;

/**
 * Stand-in for the host: an account retrieval waiting for an administrator's approval.
 */
public class CompanyRetrieve {

    private Long id;

    private Long userId;

    private Boolean finished;

    public CompanyRetrieve() {
    }

    public CompanyRetrieve(Long id, Long userId) {
        this.id = id;
        this.userId = userId;
        this.finished = false;
    }

    public Long getId() {
        return id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Boolean getFinished() {
        return finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }
}
