package com.jaltenia;

import java.io.InputStream;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the host's database: reads one section of the seed file host-data.json.
 */
public class HostData {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static <T> T read(String section, TypeReference<T> type) {
        try (InputStream in = HostData.class.getResourceAsStream("/host-data.json")) {
            JsonNode node = MAPPER.readTree(in).get(section);
            return MAPPER.readerFor(type).readValue(node);
        } catch (Exception e) {
            throw new IllegalStateException("host-data.json: " + section, e);
        }
    }
}
