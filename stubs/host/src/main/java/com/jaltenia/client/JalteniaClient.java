package com.jaltenia.client;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the host's cloud client: its service URL comes from jaltenia.client.service-url.
 */
@Component
public class JalteniaClient {

    @Value("${jaltenia.client.service-url:}")
    private String serviceUrl;

    public String getServiceUrl() {
        return serviceUrl;
    }
}
