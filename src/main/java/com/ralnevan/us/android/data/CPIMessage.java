package com.ralnevan.us.android.data;

import org.json.JSONObject;

/**
 * A queued offer to install another game, e.g. {"title": "...", "text": "...",
 * "target_app_key": "app2"}; the target's app key goes with the display, click and dismiss reports.
 */
public class CPIMessage extends BaseMessage {

    private final String targetAppKey;

    public CPIMessage(final JSONObject json) {
        super(json);
        targetAppKey = json.optString("target_app_key", "");
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }
}
