package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * An error whose code and message come from the server or one of its pages rather than from
 * {@link ErrorMap}.
 */
@PublicAPI
public class ServerError extends Error {

    private static final long serialVersionUID = 1L;

    public ServerError(int code, String message) {
        this(code, message, null);
    }

    /**
     * @param code the code that the server sent
     * @param message the server's message, or its whole response
     * @param cause what caused the error, or null
     */
    public ServerError(int code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
