package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A leaderboard of a game, read from the leaderboard endpoints. The keys are the field names that
 * LeaderboardImpl asks for: id, appId, title, unit, scoreFormat, scorePrecision, iconUrl,
 * allowLowerScore, reverse, defaultScore, archived, published and updated. A missing key keeps its
 * default (empty text, 0 or false), so a reply without "id" gives a leaderboard whose id is "".
 * Pages get and send the same keys.
 */
public class GameLeaderboard {

    private String id = "";

    private String appId = "";

    private String title = "";

    private String unit = "";

    private String scoreFormat = "";

    private int scorePrecision;

    private String iconUrl = "";

    private boolean allowLowerScore;

    private boolean reverse;

    private double defaultScore;

    private boolean archived;

    private String published = "";

    private String updated = "";

    public GameLeaderboard() {
    }

    public GameLeaderboard(final JSONObject json) {
        updateWithJsonObjectFromTunnel(json);
    }

    /**
     * Reads the fields present in json; the server's objects and the pages' objects share the keys.
     */
    public void updateWithJsonObjectFromTunnel(final JSONObject json) {
        id = json.optString("id", id);
        appId = json.optString("appId", appId);
        title = json.optString("title", title);
        unit = json.optString("unit", unit);
        scoreFormat = json.optString("scoreFormat", scoreFormat);
        scorePrecision = json.optInt("scorePrecision", scorePrecision);
        iconUrl = json.optString("iconUrl", iconUrl);
        allowLowerScore = json.optBoolean("allowLowerScore", allowLowerScore);
        reverse = json.optBoolean("reverse", reverse);
        defaultScore = json.optDouble("defaultScore", defaultScore);
        archived = json.optBoolean("archived", archived);
        published = json.optString("published", published);
        updated = json.optString("updated", updated);
    }

    public String toJsonStringForTunnel() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("appId", appId);
            json.put("title", title);
            json.put("unit", unit);
            json.put("scoreFormat", scoreFormat);
            json.put("scorePrecision", scorePrecision);
            json.put("iconUrl", iconUrl);
            json.put("allowLowerScore", allowLowerScore);
            json.put("reverse", reverse);
            json.put("archived", archived);
            json.put("published", published);
            json.put("updated", updated);
            json.put("defaultScore", defaultScore);
        } catch (final JSONException e) {
            // Only a non-finite defaultScore is refused; it is written last, so it alone is left out.
        }
        return json.toString();
    }

    public String getId() {
        return id;
    }
}
