package com.jaltenia.api;

import com.jaltenia.security.core.SecurityUtils;
import com.jaltenia.tenant.Tenant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host's user controller; HostLogAspect makes it an AOP proxy, as the host's is.
 */
@Component("userController")
public class UserController {

    @Value("${jaltenia.inner-company.tenant-id:0}")
    private Long innerCompanyTenantId;

    /**
     * Whether the signed-in user's tenant is the inner company (jaltenia.inner-company.tenant-id).
     * Private, as the host's: the patch calls it reflectively on the proxy's target.
     */
    private boolean inInnerCompany() {
        Tenant tenant = (Tenant) SecurityUtils.getPrincipal();
        return tenant != null && innerCompanyTenantId.equals(tenant.getId());
    }
}
