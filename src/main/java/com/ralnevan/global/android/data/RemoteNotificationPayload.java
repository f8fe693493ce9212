package com.ralnevan.global.android.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The content of a remote notification that one user sends to another. toJson gives the keys that
 * NotificationEmitter reads from a delivered push: message, style, iconUrl and collapseKey, with
 * the string extras (badge, sound and the caller's own) as an object under "extras". Unset fields
 * are left out.
 */
public class RemoteNotificationPayload {

    private String message;

    private String style;

    private String iconUrl;

    private String collapseKey;

    private final Map<String, String> extras = new LinkedHashMap<String, String>();

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setStyle(final String style) {
        this.style = style;
    }

    public void setIconUrl(final String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setCollapseKey(final String collapseKey) {
        this.collapseKey = collapseKey;
    }

    /**
     * Adds an extra; a second value for the same key replaces the first.
     */
    public void putExtra(final String key, final String value) {
        extras.put(key, value);
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("message", message);
            json.put("style", style);
            json.put("iconUrl", iconUrl);
            json.put("collapseKey", collapseKey);
            json.put("extras", new JSONObject(extras));
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json;
    }
}
