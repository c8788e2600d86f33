package com.jaltenia.tenant;

/**
 * Stand-in for the host: the signed-in principal, one user's tenant.
 */
public class Tenant {

    private final Long id;

    private final String tenantType;

    public Tenant(Long id, String tenantType) {
        this.id = id;
        this.tenantType = tenantType;
    }

    public Long getId() {
        return id;
    }

    public String getTenantType() {
        return tenantType;
    }
}
