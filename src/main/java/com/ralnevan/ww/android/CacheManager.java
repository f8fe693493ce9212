package com.ralnevan.ww.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.ww.android.network.util.Credentials;

/**
 * Keeps the tokens of the last login on the device, so that the next start can log in with them
 * and the web pages can read them. Only the auth token and the OAuth2 token are kept.
 */
public final class CacheManager {
    private static final String PREFERENCES = "com.ralnevan.ww.android.CacheManager";

    private CacheManager() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void saveCredentials(Context context, Credentials credentials) {
        preferences(context).edit()
                .putString("auth_token", credentials.getAuth_token())
                .putString("oauth2_token", credentials.getOAuth2Token())
                .commit();
    }

    /**
     * Returns the kept tokens, or null when none are kept.
     */
    public static Credentials loadCredentials(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.contains("auth_token")) {
            return null;
        }
        Credentials credentials = new Credentials();
        credentials.setAuth_token(preferences.getString("auth_token", null));
        credentials.setOAuth2Token(preferences.getString("oauth2_token", null));
        return credentials;
    }

    public static void clearCredentials(Context context) {
        preferences(context).edit().clear().commit();
    }
}
