package com.ralnevan.android.analytics;

/**
 * A screen of the app whose lifecycle is reported as analytics events. The app calls these from
 * the matching Activity callbacks.
 */
public interface IAnalyticsActivity {
    void onStart();

    void onResume();

    void onPause();

    void onStop();
}
