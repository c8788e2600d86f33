package com.jaltenia.common;

/**
 * Stand-in for the host: the JSON result body of an API call.
 */
public class AccessResult {

    private final boolean success;

    private final String message;

    private AccessResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static AccessResult newSuccessMessage(String message) {
        return new AccessResult(true, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
