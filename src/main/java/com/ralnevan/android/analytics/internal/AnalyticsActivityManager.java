/*
 * Keeps one process-wide list of analytics activities and hands resume, pause, stop and restart on
 * to each of them, in the order they were added.
 */
package com.ralnevan.android.analytics.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds every analytics activity the SDK has created and hands the app's lifecycle calls on to
 * all of them.
 */
public final class AnalyticsActivityManager {
    private static final AnalyticsActivityManager instance = new AnalyticsActivityManager();

    /**
     * Each loop walks a copy-on-write snapshot, so an activity added while a call is being handed
     * on misses that call, and the loop cannot throw ConcurrentModificationException. An activity
     * added twice gets each call twice, but its own check against the last reported event drops
     * the second.
     */
    private final List<AnalyticsActivity> activities = new CopyOnWriteArrayList<AnalyticsActivity>();

    private AnalyticsActivityManager() {
    }

    public static AnalyticsActivityManager getInstance() {
        return instance;
    }

    public void addActivity(AnalyticsActivity activity) {
        activities.add(activity);
    }

    public void onResume() {
        for (AnalyticsActivity activity : activities) {
            activity.onResume();
        }
    }

    public void onPause() {
        for (AnalyticsActivity activity : activities) {
            activity.onPause();
        }
    }

    public void onStop() {
        for (AnalyticsActivity activity : activities) {
            activity.onStop();
        }
    }

    public void onRestart() {
        for (AnalyticsActivity activity : activities) {
            activity.onRestart();
        }
    }
}
