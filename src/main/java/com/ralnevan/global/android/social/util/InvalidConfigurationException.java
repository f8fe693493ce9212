package com.ralnevan.global.android.social.util;

/**
 * Thrown when the SDK's configuration (keys, server URLs, credentials) cannot be used.
 */
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException() {
    }

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
