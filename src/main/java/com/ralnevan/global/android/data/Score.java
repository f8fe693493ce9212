package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's score on a leaderboard, read from the score endpoints. The keys are the field names
 * that LeaderboardImpl asks for: userId, value, displayValue, rank and updated (an update reply
 * holds only "value"). A missing key keeps its default: empty text or 0.
 */
public class Score {

    private String userId = "";

    private double value;

    private String displayValue = "";

    private int rank;

    private String updated = "";

    public Score(final JSONObject json) {
        userId = json.optString("userId", userId);
        value = json.optDouble("value", value);
        displayValue = json.optString("displayValue", displayValue);
        rank = json.optInt("rank", rank);
        updated = json.optString("updated", updated);
    }

    public String toJsonStringForTunnel() {
        final JSONObject json = new JSONObject();
        try {
            json.put("userId", userId);
            json.put("displayValue", displayValue);
            json.put("rank", rank);
            json.put("updated", updated);
            json.put("value", value);
        } catch (final JSONException e) {
            // Only a non-finite value is refused; it is written last, so it alone is left out.
        }
        return json.toString();
    }
}
