package com.jaltenia.user.retrieve;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jaltenia.HostData;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host's retrieval cache: the beans seeded in host-data.json, by bizId.
 */
@Component("userRetrieveCacheClient")
public class UserRetrieveCacheClient {

    private final List<UserRetrieveBean> beans = HostData.read("userRetrieves", new TypeReference<List<UserRetrieveBean>>() { });

    public UserRetrieveBean get(Long bizId) {
        return beans.stream().filter(b -> b.getBizId().equals(bizId)).findFirst().orElse(null);
    }
}
