package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A platform user as the people endpoints return it, e.g.
 * {"id": "42", "nickname": "ann", "thumbnailUrl": "http://...", "hasApp": true}. The keys are the
 * field names PeopleRequests asks the server for. Missing keys leave the defaults: an empty id and
 * nickname, no thumbnail and hasApp false. The same keys carry a user to and from the web pages.
 */
public class User {

    private String id = "";

    private String nickname = "";

    private String thumbnailUrl;

    private boolean hasApp;

    /**
     * Reads a user from a server reply or a single entry of a user list.
     */
    public static User createFromJson(final JSONObject json) {
        final User user = new User();
        user.readJson(json);
        return user;
    }

    /**
     * Reads the fields present in json; subclasses read their own keys after calling this.
     */
    protected void readJson(final JSONObject json) {
        id = json.optString("id", id);
        nickname = json.optString("nickname", nickname);
        thumbnailUrl = json.optString("thumbnailUrl", thumbnailUrl);
        hasApp = json.optBoolean("hasApp", hasApp);
    }

    /**
     * Writes the user with the keys that createFromJson reads; unset text fields are left out.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("nickname", nickname);
            json.put("thumbnailUrl", thumbnailUrl);
            json.put("hasApp", hasApp);
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json;
    }

    /**
     * Fills the user from an object a page sent through the tunnel.
     */
    public void updateWithJsonObjectFromTunnel(final JSONObject json) {
        readJson(json);
    }

    public String toJsonStringForTunnel() {
        return toJson().toString();
    }

    public String getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(final String nickname) {
        this.nickname = nickname;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isHasApp() {
        return hasApp;
    }
}
