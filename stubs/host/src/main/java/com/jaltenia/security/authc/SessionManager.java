package com.jaltenia.security.authc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the host's sign-in sessions: the token is kept in the HTTP session.
 */
@Component("sessionManager")
public class SessionManager {

    private static final String TOKEN = "jaltenia.token";

    public void open(HttpServletRequest request, AuthenticatedToken token) {
        request.getSession(true).setAttribute(TOKEN, token);
    }

    public AuthenticatedToken load(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return session == null ? null : (AuthenticatedToken) session.getAttribute(TOKEN);
    }

    public void expire(HttpServletRequest request, HttpServletResponse response, AuthenticatedToken token) {
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
    }
}
