package com.jaltenia.web.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jaltenia.user.UserService;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the host: caches each tenant's Quser until clear drops it.
 */
@Service
public class QuserService {

    private final Map<Long, Quser> cache = new ConcurrentHashMap<>();

    private final UserService userService;

    public QuserService(UserService userService) {
        this.userService = userService;
    }

    public Quser get(Long tenantId, String tenantType) {
        return cache.computeIfAbsent(tenantId, id -> new Quser(userService.findByTenantId(id)));
    }

    public void clear(Long tenantId) {
        cache.remove(tenantId);
    }
}
