package com.jaltenia.code;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host: an uploaded custom code, seeded from host-data.json.
 */
public class CustomCode {

    private Long id;

    private String className;

    private String source;

    public Long getId() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public byte[] getSourceFile() {
        return source.getBytes(StandardCharsets.UTF_8);
    }
}
