package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook friend as the Graph friend list gives it: id, name and picture URL. Pages receive it
 * as {"uid": ..., "name": ..., "picture": ...}.
 */
public class FacebookUser {

    private String uid;

    private String name;

    private String picture;

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setPicture(final String picture) {
        this.picture = picture;
    }

    public String toJsonStringForTunnel() {
        final JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("name", name);
            json.put("picture", picture);
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json.toString();
    }
}
