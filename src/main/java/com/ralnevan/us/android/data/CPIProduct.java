package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game offered for install (cost per install), as the CPI menu lists it, e.g.
 * {"app_key": "app2", "name": "Dragons", "icon_url": "http://...", "details_url":
 * "market://details?id=com.example.dragons", "tracking_url": "http://..."}. Opening the offer first
 * calls the tracking URL, then the details URL. Missing keys read as empty text. Pages get and send
 * the same keys.
 */
public class CPIProduct {

    private String appKey = "";

    private String name = "";

    private String iconUrl = "";

    private String detailsUrl = "";

    private String trackingUrl = "";

    /**
     * Reads the fields present in one product of the server's list.
     */
    public void populateFromJson(final JSONObject json) {
        appKey = json.optString("app_key", appKey);
        name = json.optString("name", name);
        iconUrl = json.optString("icon_url", iconUrl);
        detailsUrl = json.optString("details_url", detailsUrl);
        trackingUrl = json.optString("tracking_url", trackingUrl);
    }

    public void updateWithJsonObjectFromTunnel(final JSONObject json) {
        populateFromJson(json);
    }

    public String toJsonStringForTunnel() {
        final JSONObject json = new JSONObject();
        try {
            json.put("app_key", appKey);
            json.put("name", name);
            json.put("icon_url", iconUrl);
            json.put("details_url", detailsUrl);
            json.put("tracking_url", trackingUrl);
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json.toString();
    }

    public String getDetailsUrl() {
        return detailsUrl;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }
}
