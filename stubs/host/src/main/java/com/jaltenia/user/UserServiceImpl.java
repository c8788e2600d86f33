package com.jaltenia.user;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jaltenia.HostData;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the host: users kept in memory, seeded from host-data.json.
 */
@Service("userServiceImpl")
public class UserServiceImpl implements UserService {

    private final Map<Long, User> users = new ConcurrentHashMap<>();

    public UserServiceImpl() {
        for (User user : HostData.read("users", new TypeReference<List<User>>() { })) {
            users.put(user.getId(), user);
        }
    }

    @Override
    public User findByContact(String contact) {
        return users.values().stream().filter(u -> contact != null && contact.equals(u.getContact())).findFirst().orElse(null);
    }

    @Override
    public User findByTenantId(Long tenantId) {
        return users.values().stream().filter(u -> u.getTenantId().equals(tenantId)).findFirst().orElse(null);
    }

    @Override
    public User get(Long id) {
        return id == null ? null : users.get(id);
    }

    @Override
    public synchronized User register(String contact) {
        long id = users.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1;
        User user = new User(id, contact, new Date());
        users.put(id, user);
        return user;
    }

    @Override
    public void update(User user) {
        users.put(user.getId(), user);
    }

    /**
     * Copies only the non-null fields of the given user onto the stored one.
     */
    @Override
    public void updateSelective(User user) {
        User stored = users.get(user.getId());
        for (Field field : User.class.getDeclaredFields()) {
            field.setAccessible(true);
            try {
                if (field.get(user) != null) {
                    field.set(stored, field.get(user));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
