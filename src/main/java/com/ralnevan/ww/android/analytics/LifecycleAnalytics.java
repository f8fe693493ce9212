package com.ralnevan.ww.android.analytics;

/**
 * Follows the app's foreground time for analytics. RalnevanImpl calls it from its own onResume
 * and onPause.
 */
public interface LifecycleAnalytics {
    void onResume();

    void onPause();
}
