/*
 * Three calls to the social server's users endpoint, plus a local cleanup of stored guest
 * credentials. Each network call builds an HttpRequest, takes a client from a NetworkClient, and
 * points it at the users URL for the server and app key. It then turns the JSON answer or the
 * failure into one SimpleAPIStatus callback. A credentials configuration failure while the request
 * is set up is not thrown: it reaches the same callback as the not-initialized error, on the
 * caller's thread, before the method returns.
 */
package com.ralnevan.common.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import org.json.JSONObject;

/**
 * Token authorization and device user count on the social server's users endpoint, and the
 * device's stored guest credentials.
 */
@PrivateAPI
public class CommonAuth {

    @PrivateAPI
    public static interface IAuthorizeTokenCallback {
        void onComplete(SimpleAPIStatus status, Error error, String guid);
    }

    @PrivateAPI
    public static interface IDeleteGuestCredentialsCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public static interface IGetNumberOfDeviceAssociatedUsersCallback {
        void onComplete(SimpleAPIStatus status, Error error, JSONObject result);
    }

    /**
     * Authorizes a one-time token for the logged in user; the server answers the verifier that
     * the token's owner exchanges. An empty token throws InvalidParameterException.
     */
    public static void authorizeToken(String oneTimeToken, NetworkClient connection, String serverUrl, String appKey,
            final IAuthorizeTokenCallback callback) throws InvalidParameterException {
        // A null token and an empty token are both rejected before any request exists, so the
        // callback never runs for them.
        if (oneTimeToken == null || oneTimeToken.length() == 0) {
            throw new InvalidParameterException();
        }
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setPath("/authorize_token");
        RequestBody body = new RequestBody();
        body.put("oauth_token", oneTimeToken);
        request.setBody(body);
        try {
            NetworkClient client = connection.createClient(1);
            client.setEndpoint(NetworkUtils.getUsersUrl(serverUrl, appKey));
            client.send(request, new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The empty default makes a missing verifier and an empty one the same case:
                    // both end in SERVER_UNEXPECTED_RESPONSE with a null guid.
                    String verifier = response.optString("oauth_verifier", "");
                    if (verifier.length() == 0) {
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
                    } else {
                        callback.onComplete(SimpleAPIStatus.success, null, verifier);
                    }
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    // Only the Error is handed on; the server's error body is dropped.
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // The callback runs synchronously here, before authorizeToken returns.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * Asks how many users have logged in or registered on the device; the server's object is
     * handed on as it came.
     */
    public static void getNumberOfDeviceAssociatedUsers(String deviceId, String serverUrl, String appKey,
            final IGetNumberOfDeviceAssociatedUsersCallback callback) {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath("/device_users");
        request.addQueryParam("device_id", deviceId);
        try {
            // Unlike authorizeToken and checkProfanity, this call takes the default connection
            // from RalnevanState, not one the caller passes in.
            NetworkClient client = RalnevanState.createDefaultConnection().createClient(1);
            client.setEndpoint(NetworkUtils.getUsersUrl(serverUrl, appKey));
            client.send(request, new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // The whole answer goes on unparsed; reading the count from it is left to the
                    // callback.
                    callback.onComplete(SimpleAPIStatus.success, null, response);
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
        }
    }

    /**
     * Clears the guest preferences of the context that RalnevanState holds, then always reports
     * success with no error.
     */
    public static void deleteGuestCredentials(IDeleteGuestCredentialsCallback callback) {
        deleteGuestCredentials(RalnevanState.getContext());
        callback.onComplete(SimpleAPIStatus.success, null);
    }

    /**
     * Forgets the guest name and secret that the guest registration stored on the device.
     */
    public static void deleteGuestCredentials(Context context) {
        // Empties every key in the guest preferences file, which includes the guest name and
        // secret that CommonSessionHandler.completeLogin writes. Because commit is used, the write
        // happens on the calling thread.
        context.getSharedPreferences(MBUUser.GUEST_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
    }

    /**
     * Another name for deleteGuestCredentials(Context), with the same effect.
     */
    public static void clearGuestCredentials(Context context) {
        deleteGuestCredentials(context);
    }
}
