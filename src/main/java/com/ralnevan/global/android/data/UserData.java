package com.ralnevan.global.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account data the server returns with a social login that needs a registration first. It
 * keeps the reply's object as it came, so that FacebookSessionImpl can merge it into the profile
 * it hands to the registration page (it reads "picture", among others).
 */
public class UserData {

    private final JSONObject data;

    public UserData(final JSONObject data) {
        this.data = data;
    }

    /**
     * Returns a copy of the data, so the caller may change it freely.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject(data.toString());
    }
}
