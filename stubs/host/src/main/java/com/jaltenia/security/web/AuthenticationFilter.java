package com.jaltenia.security.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.jaltenia.security.authc.SessionManager;
import com.jaltenia.security.core.SecurityContextHolder;

import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Stand-in for the host's login filter: runs after QvdFilter and before Qvd12Filter (order 11) and
 * fills SecurityContextHolder from the session.
 */
@Component
public class AuthenticationFilter extends OncePerRequestFilter implements Ordered {

    private final SessionManager sessionManager;

    public AuthenticationFilter(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
        SecurityContextHolder.getContext().setAuthenticationToken(sessionManager.load(request));
        try {
            chain.doFilter(request, response);
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    @Override
    public int getOrder() {
        return 10;
    }
}
