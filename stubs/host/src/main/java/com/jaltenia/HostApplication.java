package com.jaltenia;

import net.jaltenia.common.http.HttpClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Stand-in for the host e-signing server: starts Spring Boot and scans com.jaltenia, which takes
 * in the security patch loader from loader.path.
 */
@SpringBootApplication
public class HostApplication {

    public static void main(String[] args) {
        SpringApplication.run(HostApplication.class, args);
    }

    @Bean
    public HttpClient httpClient() {
        return new HttpClient();
    }
}
