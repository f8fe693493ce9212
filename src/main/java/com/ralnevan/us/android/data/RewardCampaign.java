package com.ralnevan.us.android.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An active reward campaign: its id and its codes, one for each channel, e.g.
 * {"uid": "c1", "codes": [{"channel": "global", "code": "X1", "marketing_copy": "..."}]}. A missing
 * "codes" gives no codes; an element that is not an object is skipped. Pages get the same keys.
 */
public class RewardCampaign {

    private String uid = "";

    private final List<RewardCampaignCode> codes = new ArrayList<RewardCampaignCode>();

    /**
     * Reads one campaign of the server's list.
     */
    public void populateFromJson(final JSONObject json) {
        uid = json.optString("uid", uid);
        final JSONArray codesJson = json.optJSONArray("codes");
        if (codesJson != null) {
            codes.clear();
            for (int i = 0; i < codesJson.length(); i++) {
                final JSONObject codeJson = codesJson.optJSONObject(i);
                if (codeJson != null) {
                    codes.add(new RewardCampaignCode(codeJson));
                }
            }
        }
    }

    public String toJsonStringForTunnel() {
        final JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            final JSONArray codesJson = new JSONArray();
            for (final RewardCampaignCode code : codes) {
                codesJson.put(code.toJson());
            }
            json.put("codes", codesJson);
        } catch (final JSONException e) {
            // put only throws for a null key or a non-finite number; neither occurs here.
        }
        return json.toString();
    }

    public String getUid() {
        return uid;
    }

    public List<RewardCampaignCode> getCodes() {
        return codes;
    }
}
