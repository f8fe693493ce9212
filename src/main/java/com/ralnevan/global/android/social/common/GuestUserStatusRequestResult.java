/*
 * Handles the result of a Facebook profile request for a guest user. It checks that the profile
 * id, the e-mail and the active session token are present, then posts them with device parameters
 * to the backend. The backend's reply becomes a RalnevanFacebookGuestUserStatus for the caller's
 * callback. Each path, including cancel, error, network failure and bad credentials, ends in an
 * onComplete call. The profile JSON is captured so that the server error branches can build user
 * JSON from it.
 */
package com.ralnevan.global.android.social.common;

import com.facebook.Session;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.Ralnevan.__private.RalnevanFacebookGuestUserStatus;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class GuestUserStatusRequestResult implements FacebookSession.FBRequestResult {
    final Auth.IGetFacebookUserDetailStatusCallback callback;
    final FacebookSessionImpl impl;

    GuestUserStatusRequestResult(FacebookSessionImpl facebookSessionImpl, Auth.IGetFacebookUserDetailStatusCallback callback) {
        this.impl = facebookSessionImpl;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        final JSONObject profile = response;
        // optString with a null fallback yields null when the key is missing, so the checks below
        // treat a missing key and an empty string the same way.
        String facebookId = profile.optString("id", null);
        String email = profile.optString("email", null);
        // The token comes from the active Facebook session rather than from the response, so an
        // active session must exist when this runs.
        String facebookToken = Session.getActiveSession().getAccessToken();
        // The checks run in the order token, id, e-mail; only the first missing value is logged
        // and reported, as MISSING_DATA with no user JSON.
        if (facebookToken == null || facebookToken.length() <= 0) {
            Logger.error(FacebookSessionImpl.TAG, "_upgradeGuestUserWithFacebook: No Facebook access token.");
            this.callback.onComplete(RalnevanFacebookGuestUserStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA), null);
        } else if (facebookId == null || facebookId.length() <= 0) {
            Logger.error(FacebookSessionImpl.TAG, "_upgradeGuestUserWithFacebook: No Facebook Id.");
            this.callback.onComplete(RalnevanFacebookGuestUserStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA), null);
        } else if (email == null || email.length() <= 0) {
            Logger.error(FacebookSessionImpl.TAG, "_upgradeGuestUserWithFacebook: No e-mail address from Facebook.");
            this.callback.onComplete(RalnevanFacebookGuestUserStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA), null);
        } else {
            try {
                // The request is signed with the configured credentials. If they are invalid, the
                // catch below reports RALNEVAN_NOT_INITIALIZED.
                NetworkClient client = RalnevanState.createDefaultConnection().withPriority(1);
                client.setAuthorization(NetworkUtils.getAuthorizationHeader(RalnevanState.getConfig().getCredentials(), Ralnevan.getInstance().getAppKey()));
                HttpRequest request = new HttpRequest();
                request.setMethod("POST");
                RequestBody body = new RequestBody();
                // Device parameters are added first, then the four social fields that identify the
                // Facebook account to the backend.
                FacebookSessionImpl.addDeviceParams(body);
                body.add("email", email);
                body.add("social_token", facebookToken);
                body.add("social_id", facebookId);
                body.add("social_type", "facebook");
                request.setBody(body);
                client.sendRequest(request, new JsonResponseListener() {
                    @Override
                    public final void onSuccess(JSONObject response) {
                        // A JSON object counts only if its success flag is true; a null body or a
                        // missing or false flag maps to FACEBOOK_ERROR.
                        if (response == null || !response.optBoolean("success", false)) {
                            Logger.error(FacebookSessionImpl.TAG, "_getInitialFBUserInfoForCheckGuestUserFacebookStatus: Some unknown error from Facebook.");
                            callback.onComplete(RalnevanFacebookGuestUserStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_ERROR), null);
                            return;
                        }
                        // A successful reply is reported as takenEmailAddress, logged at error
                        // level, and without the user JSON that the 106 error branch supplies.
                        Logger.error(FacebookSessionImpl.TAG, "_getInitialFBUserInfoForCheckGuestUserFacebookStatus: Email already linked to another account.");
                        callback.onComplete(RalnevanFacebookGuestUserStatus.takenEmailAddress, null, null);
                    }

                    @Override
                    public final void onSuccess(JSONArray response) {
                        Logger.error(FacebookSessionImpl.TAG, "_getInitialFBUserInfoForCheckGuestUserFacebookStatus: Unexpected response.");
                        callback.onComplete(RalnevanFacebookGuestUserStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
                    }

                    @Override
                    public final void onError(com.ralnevan.global.android.lang.Error error, JSONObject errorResponse) {
                        // 106: e-mail address already taken, 117: e-mail address is new
                        switch (error.getCode()) {
                            // For example, a server error with code 117 produces newEmailAddress
                            // plus the JSON built from the captured profile; any code other than
                            // 106 or 117 passes the server's own Error through unchanged.
                            case 106:
                                callback.onComplete(RalnevanFacebookGuestUserStatus.takenEmailAddress, null, FacebookSessionImpl.buildUserJson(profile, null));
                                return;
                            case 117:
                                callback.onComplete(RalnevanFacebookGuestUserStatus.newEmailAddress, null, FacebookSessionImpl.buildUserJson(profile, null));
                                return;
                            default:
                                callback.onComplete(RalnevanFacebookGuestUserStatus.error, error, null);
                                return;
                        }
                    }

                    @Override
                    public final void onFailure(Throwable arg0, String arg1) {
                        // Transport failures lose their Throwable and message; the callback only
                        // sees NETWORK_UNAVAILABLE.
                        callback.onComplete(RalnevanFacebookGuestUserStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE), null);
                    }
                });
            } catch (final InvalidCredentialsConfigurationException ex) {
                Logger.error(FacebookSessionImpl.TAG, "_upgradeGuestUserWithFacebook: Invalid Credentials configuration.", ex);
                this.callback.onComplete(RalnevanFacebookGuestUserStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, ex), null);
            }
        }
    }

    @Override
    public final void onCancel() {
        // A cancelled Facebook request becomes the cancelled status, with neither an error nor
        // user JSON.
        this.callback.onComplete(RalnevanFacebookGuestUserStatus.cancelled, null, null);
    }

    @Override
    public final void onError(com.ralnevan.global.android.lang.Error error) {
        // Errors from the Facebook request itself are forwarded unchanged with the error status.
        this.callback.onComplete(RalnevanFacebookGuestUserStatus.error, error, null);
    }
}
