package com.ralnevan.ww.android.network.lang;

/**
 * Thrown when a request cannot be signed because the consumer or user credentials are not
 * configured.
 */
public class InvalidCredentialsConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialsConfigurationException() {
    }

    public InvalidCredentialsConfigurationException(String message) {
        super(message);
    }
}
