/*
 * STAND-IN for the ad-tracking library (outside code that can't be had here). It takes the
 * activity lifecycle calls that NaviBox makes and only logs them; it tracks and sends nothing.
 */
package com.ralnevan.android.ads;

import android.app.Activity;
import android.util.Log;

public final class TrackingReceiver {
    private static final String TAG = "TrackingReceiver";

    private TrackingReceiver() {
    }

    private static void log(String event, Activity activity) {
        Log.i(TAG, event + " " + activity.getClass().getSimpleName());
    }

    public static void onCreate(Activity activity) {
        log("onCreate", activity);
    }

    public static void onStart(Activity activity) {
        log("onStart", activity);
    }

    public static void onRestart(Activity activity) {
        log("onRestart", activity);
    }

    public static void onResume(Activity activity) {
        log("onResume", activity);
    }

    public static void onPause(Activity activity) {
        log("onPause", activity);
    }

    public static void onStop(Activity activity) {
        log("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        log("onDestroy", activity);
    }
}
