package com.ralnevan.android.analytics.internal;

import org.json.JSONObject;

/**
 * The periodic event that tells the server the app is still in use; the payload holds the
 * heartbeat's session id, sequence number and interval.
 */
public class HeartbeatEvent extends AnalyticsEvent {
    public HeartbeatEvent(JSONObject data) {
        super("HEARTBEAT");
        payload = data;
    }
}
