package com.ralnevan.ww.android;

import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * The SDK's session: the credentials its requests are signed with, the cookies of the platform
 * server and the logged-in user. It is active once credentials are set; a user is set by a login
 * and removed by clearing the tokens.
 */
public class Session {

    /**
     * Removes what a login added to the session.
     */
    public interface TokenStore {
        void clearTokens();
    }

    private Credentials credentials;
    private User user;
    private CookieStore cookieStore;

    private final TokenStore tokenStore = new TokenStore() {
        /**
         * Goes back to the session the SDK starts with: the app's consumer key and secret only, no
         * user and no cookies.
         */
        @Override
        public void clearTokens() {
            Credentials consumer = new Credentials();
            consumer.setConsumerKey(WWRalnevan.getAppConfig().getConsumerKey());
            consumer.setConsumerSecret(WWRalnevan.getAppConfig().getConsumerSecret());
            update(consumer, null, new BasicCookieStore());
        }
    };

    public synchronized void update(Credentials credentials, User user, CookieStore cookieStore) {
        this.credentials = credentials;
        this.user = user;
        this.cookieStore = cookieStore;
    }

    public synchronized boolean isActive() {
        return credentials != null;
    }

    public synchronized Credentials getCredentials() {
        return credentials;
    }

    public synchronized CookieStore getCookieStore() {
        return cookieStore;
    }

    public synchronized User getUser() {
        return user;
    }

    /**
     * Same as {@link #getUser()}.
     */
    public User getCurrentUser() {
        return getUser();
    }

    public TokenStore getTokenStore() {
        return tokenStore;
    }
}
