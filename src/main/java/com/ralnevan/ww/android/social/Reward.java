/*
 * Sends the two rewards requests over a fresh client from rewardsClient, whose URL is the current
 * user's URL on the social server plus "/rewards". Each JSON answer or failure becomes one call of
 * the caller's callback, made from an anonymous JsonResponseListener. When no client can be built
 * because the credentials configuration is invalid, the callback is told RALNEVAN_NOT_INITIALIZED
 * and no request is sent.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reward campaigns of the game and the redemption of a reward code, through the current user's
 * rewards on the social server (/users/@me/rewards):
 * GET answers {"campaigns": [campaign, ...]} with the active campaigns (see RewardCampaign); POST
 * with the form field code answers {"inviter": user, "redemptions": count, "payload": text}.
 */
public final class Reward {
    private static final String TAG = "Reward";

    public interface IGetActiveCampaignsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> activeCampaigns);
    }

    /**
     * The inviter is the user whose code was redeemed, redemptions how often the code has been
     * redeemed, and payload the text that the campaign gives with it.
     */
    public interface IRedeemRewardCodeCallback {
        void onComplete(SimpleAPIStatus status, Error error, User inviter, int redemptions, String payload);
    }

    private Reward() {
    }

    /**
     * Asks for the active campaigns with a GET; the result arrives only through the callback, with
     * a list on success and null on every error path.
     */
    public static void getActiveCampaigns(final IGetActiveCampaignsCallback callback) {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        try {
            rewardsClient().send(request, new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    List<RewardCampaign> campaigns = new ArrayList<RewardCampaign>();
                    // A response without a campaigns array is an error rather than an empty list,
                    // while an empty array gives success with no campaigns.
                    JSONArray campaignsJson = response.optJSONArray("campaigns");
                    if (campaignsJson == null) {
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
                        return;
                    }
                    for (int i = 0; i < campaignsJson.length(); i++) {
                        // Entries that are not JSON objects are skipped, so [{...}, 5, {...}]
                        // yields two campaigns.
                        JSONObject campaignJson = campaignsJson.optJSONObject(i);
                        if (campaignJson != null) {
                            RewardCampaign campaign = new RewardCampaign();
                            campaign.populateFromJson(campaignJson);
                            campaigns.add(campaign);
                        }
                    }
                    callback.onComplete(SimpleAPIStatus.success, null, campaigns);
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    // The failure's own error is passed on unchanged, with a null list.
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.error(TAG, "Invalid config", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * Redeems code with a form POST; the outcome arrives only through the callback.
     */
    public static void redeemRewardCode(String code, final IRedeemRewardCodeCallback callback) {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        RequestBody body = new RequestBody();
        // The body is new, so put here simply adds the single code field.
        body.put("code", code);
        request.setBody(body);
        try {
            rewardsClient().send(request, new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Missing fields fall back instead of failing: no inviter gives null,
                    // redemptions defaults to 0 and payload to null.
                    JSONObject inviter = response.optJSONObject("inviter");
                    callback.onComplete(SimpleAPIStatus.success, null, inviter != null ? User.createFromJson(inviter) : null,
                            response.optInt("redemptions"), response.optString("payload", null));
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    // Error paths report zero redemptions and a null inviter and payload.
                    callback.onComplete(SimpleAPIStatus.error, error, null, 0, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.error(TAG, "Invalid config", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, 0, null);
        }
    }

    /** A client of the current user's rewards. */
    private static NetworkClient rewardsClient() throws InvalidCredentialsConfigurationException {
        // A new client is built for every request; this method declares
        // InvalidCredentialsConfigurationException, which each caller catches and reports through
        // its callback.
        NetworkClient conn = RalnevanState.createDefaultConnection().createConnection(1);
        conn.setUrl(NetworkUtils.getCurrentUserUrl(Ralnevan.getInstance().getServerMode().getSocialServerUrl(),
                Ralnevan.getInstance().getAppKey()) + "/rewards");
        return conn;
    }
}
