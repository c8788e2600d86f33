package com.jaltenia.tenant;

/**
 * Stand-in for the host: the state of an identity check.
 */
public enum AuthStep {
    PASSED,
    FAILED
}
