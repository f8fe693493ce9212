package com.ralnevan.global.android.social.util;

import com.ralnevan.global.android.RalnevanResource;

/**
 * Thrown when an argument of an API call is missing or invalid.
 */
public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException() {
    }

    /**
     * @param messageId the id of the string resource that explains the problem, 0 for none
     */
    public InvalidParameterException(int messageId) {
        super(messageId == 0 ? null : RalnevanResource.getString(messageId));
    }
}
