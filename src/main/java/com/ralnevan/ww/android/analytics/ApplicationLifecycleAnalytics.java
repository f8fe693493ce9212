package com.ralnevan.ww.android.analytics;

import android.app.Application;

/**
 * Sends session heartbeats while the app is in the foreground: each onResume starts the
 * HeartbeatService's heartbeat and each onPause stops it again, so starts and stops stay paired.
 */
public class ApplicationLifecycleAnalytics implements LifecycleAnalytics {
    private final Application application;

    public ApplicationLifecycleAnalytics(Application application) {
        this.application = application;
    }

    @Override
    public void onResume() {
        HeartbeatService.startHeartbeat(application);
    }

    @Override
    public void onPause() {
        HeartbeatService.stopHeartbeat(application);
    }
}
