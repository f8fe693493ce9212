package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to a sent remote notification: the id it gave the notification, as
 * {"id": "..."}. Pages get it with the same key.
 */
public class RemoteNotificationResponse {

    private final String id;

    private RemoteNotificationResponse(final String id) {
        this.id = id;
    }

    /**
     * Reads the reply; a reply without "id" throws JSONException, which RemoteNotifications reports
     * as INVALID_DATA.
     */
    public static RemoteNotificationResponse fromJSON(final JSONObject json) throws JSONException {
        return new RemoteNotificationResponse(json.getString("id"));
    }

    public String toJsonStringForTunnel() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", id);
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json.toString();
    }
}
