/*
 * Sends a text to the users endpoint's profanity check and reports through a single callback:
 * success with the server's flag, or an error with hasProfanity false. The client comes from the
 * caller's NetworkClient. A credentials configuration failure becomes the not-initialized error in
 * that callback instead of being thrown.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import org.json.JSONObject;

/**
 * Asks the social server's users endpoint whether a text holds profanity.
 */
@PrivateAPI
public class CommonProfanity {

    @PrivateAPI
    public static interface ICheckProfanityCallback {
        void onProfanityChecked(SimpleAPIStatus status, Error error, boolean hasProfanity);
    }

    /**
     * A null message throws InvalidParameterException. On error hasProfanity is false.
     */
    public static void checkProfanity(String message, NetworkClient connection, String serverUrl, String appKey,
            final ICheckProfanityCallback callback) throws InvalidParameterException {
        // Only null is rejected; an empty string is sent to the server like any other text.
        if (message == null) {
            throw new InvalidParameterException();
        }
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setPath("/profanity");
        RequestBody body = new RequestBody();
        body.put("text", message);
        request.setBody(body);
        try {
            NetworkClient client = connection.createClient(1);
            client.setEndpoint(NetworkUtils.getUsersUrl(serverUrl, appKey));
            client.send(request, new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // has() is checked first because optBoolean gives false for a missing key.
                    // Without it, an answer lacking the flag would read as a clean text instead of
                    // an unexpected response.
                    if (response.has("has_profanity")) {
                        callback.onProfanityChecked(SimpleAPIStatus.success, null, response.optBoolean("has_profanity"));
                    } else {
                        callback.onProfanityChecked(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), false);
                    }
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    // On an error, false means "unknown", not "clean", so callers must check
                    // status before they trust hasProfanity.
                    callback.onProfanityChecked(SimpleAPIStatus.error, error, false);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // This runs synchronously, before checkProfanity returns.
            callback.onProfanityChecked(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), false);
        }
    }
}
