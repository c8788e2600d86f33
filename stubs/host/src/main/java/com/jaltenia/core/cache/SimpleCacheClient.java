package com.jaltenia.core.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host's cache: values kept in memory until their expiry.
 */
@Component("simpleCacheClient")
public class SimpleCacheClient {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, Serializable value, int expireSeconds) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + expireSeconds * 1000L});
    }

    public Serializable get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return (Serializable) entry[0];
    }
}
