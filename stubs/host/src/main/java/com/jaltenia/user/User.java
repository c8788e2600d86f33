package com.jaltenia.user;

import java.util.Date;

/**
 * Stand-in for the host: a user, seeded from host-data.json or registered by the retrieval flow.
 */
public class User {

    private Long id;

    private Long tenantId;

    private String tenantType;

    private String contact;

    private String cardNo;

    private String registrationId;

    private Date createTime;

    public User() {
    }

    public User(Long id, String contact, Date createTime) {
        this.id = id;
        this.tenantId = id;
        this.tenantType = "PERSONAL";
        this.contact = contact;
        this.createTime = createTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantType() {
        return tenantType;
    }

    public String getContact() {
        return contact;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
