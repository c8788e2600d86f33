package com.jaltenia.code;

import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jaltenia.HostData;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host's custom code table: the codes seeded in host-data.json.
 */
@Component("customCodeDao")
public class CustomCodeDao {

    private final List<CustomCode> codes = HostData.read("customCodes", new TypeReference<List<CustomCode>>() { });

    public CustomCode selectByPrimaryKey(Object id) {
        return codes.stream().filter(c -> c.getId().equals(id)).findFirst().orElse(null);
    }
}
