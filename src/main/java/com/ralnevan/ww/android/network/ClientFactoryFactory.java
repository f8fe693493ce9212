package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;

/**
 * Makes the {@link NetworkClient} of a session. A NetworkClient is itself a factory of the clients
 * that send single requests ({@link NetworkClient#getClient(int)}), hence the name.
 */
public interface ClientFactoryFactory {

    /**
     * @param credentials  the session's credentials, which the clients sign their requests with
     * @param cookieStore  the session's cookies, sent and updated by every request
     * @param pathToEvent  the analytics event path, sent with every request
     * @param context      the analytics context of the requests, or null
     * @param componentId  the app key
     * @param appVersion   the app's version
     * @param sdkVersion   the SDK's version
     * @return a client holding these; it sends nothing itself
     */
    NetworkClient create(Credentials credentials, CookieStore cookieStore, String pathToEvent, String context,
            String componentId, String appVersion, String sdkVersion);
}
