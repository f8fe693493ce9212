package com.ralnevan.global.android.session;

import com.ralnevan.ww.android.WWRalnevan;

/**
 * The current SDK session as the social API calls see it: an id to send with a request and the
 * base URL of the API.
 */
public final class Session {
    private static final Session current = new Session();

    private Session() {
    }

    /**
     * Returns the session of the SDK, which WWRalnevan holds.
     */
    public static Session getCurrent() {
        return current;
    }

    /**
     * The OAuth2 token of the logged-in user, which identifies the session to the server.
     */
    public String getSessionId() {
        return WWRalnevan.getAppConfig().getSessionId();
    }

    public static String getApiBaseUrl() {
        return WWRalnevan.getAppConfig().getBaseUrl();
    }
}
