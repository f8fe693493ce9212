package com.ralnevan.ww.android;

import android.content.Context;

/**
 * The SDK state that the ww classes work with: the app's configuration, its context and the
 * session. RalnevanImpl sets them when the SDK starts.
 */
public final class WWRalnevan {
    private static AppConfig appConfig;
    private static Context context;
    private static Session session;

    private WWRalnevan() {
    }

    public static void setAppConfig(AppConfig config) {
        appConfig = config;
    }

    public static AppConfig getAppConfig() {
        return appConfig;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static void setSession(Session s) {
        session = s;
    }

    public static Session getSession() {
        return session;
    }
}
