package com.jaltenia.security.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host: redirects to a path of this application, or of baseUrl when one is given.
 */
@Component
public class RedirectStrategy {

    public void redirect(HttpServletRequest request, HttpServletResponse response, String baseUrl, String path) throws IOException {
        response.sendRedirect((baseUrl == null ? request.getContextPath() : baseUrl) + path);
    }
}
