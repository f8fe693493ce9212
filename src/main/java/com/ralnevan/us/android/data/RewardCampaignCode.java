package com.ralnevan.us.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reward code of a campaign for one sharing channel ("global", "facebook", ...), with the text
 * that goes with the invite: {"channel": ..., "code": ..., "marketing_copy": ...}. Missing keys
 * read as empty text.
 */
public class RewardCampaignCode {

    private final String channel;

    private final String code;

    private final String marketingCopy;

    RewardCampaignCode(final JSONObject json) {
        channel = json.optString("channel", "");
        code = json.optString("code", "");
        marketingCopy = json.optString("marketing_copy", "");
    }

    JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("channel", channel);
            json.put("code", code);
            json.put("marketing_copy", marketingCopy);
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json;
    }

    public String getChannel() {
        return channel;
    }

    public String getCode() {
        return code;
    }

    public String getMarketingCopy() {
        return marketingCopy;
    }
}
