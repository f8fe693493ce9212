package com.ralnevan.global.android.social.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's identity at a social network.
 */
public final class SocialIdentity {

    private String socialType = "";
    private String socialId = "";
    private String socialToken = "";

    /**
     * Constructor
     *
     * @param socialId A user's social id.
     * @param socialToken The token associated with the provided social id.
     * @param socialType The type of social identity being represented.
     */
    public SocialIdentity(String socialId, String socialToken, String socialType) {
        // Every field is overwritten here, so the empty-string initialisers never survive
        // construction, and a null argument stays null.
        this.socialType = socialType;
        this.socialId = socialId;
        this.socialToken = socialToken;
    }

    /**
     * Returns the type of social identity being represented.
     *
     * @return The type of social identity.
     */
    public final String getSocialType() {
        return socialType;
    }

    /**
     * Returns a user's social id.
     *
     * @return A user's social id.
     */
    public final String getSocialId() {
        return socialId;
    }

    /**
     * Returns the associated token.
     *
     * @return The associated token.
     */
    public final String getSocialToken() {
        return socialToken;
    }

    /**
     * Converts the SocialIdentity to JSONObject and returns it.
     *
     * @return Returns a JSONObject representation of the SocialIdentity object.
     */
    public final JSONObject toJson() {
        // Produces the keys social_type, social_id and social_token. A null field is left out of
        // the object rather than written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("social_type", socialType);
            json.put("social_id", socialId);
            json.put("social_token", socialToken);
        } catch (JSONException e) {
            // The exception is only printed. The caller still gets the object holding whatever
            // keys were added before the failure.
            e.printStackTrace();
        }
        return json;
    }
}
