package com.jaltenia.security.core;

/**
 * Stand-in for the host: holds the security context of the current thread.
 */
public class SecurityContextHolder {

    private static final ThreadLocal<SecurityContext> CONTEXT = ThreadLocal.withInitial(SecurityContext::new);

    public static SecurityContext getContext() {
        return CONTEXT.get();
    }

    public static void clearContext() {
        CONTEXT.remove();
    }
}
