package com.jaltenia.user;

/**
 * Stand-in for the host's user service.
 */
public interface UserService {

    User findByContact(String contact);

    User findByTenantId(Long tenantId);

    User get(Long id);

    User register(String contact);

    void update(User user);

    void updateSelective(User user);
}
