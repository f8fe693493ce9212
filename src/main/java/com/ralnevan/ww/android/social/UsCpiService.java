/*
 * Sends one GET to the CPI service URL with the given path appended and the offer id, user id and
 * CPI type as the o, u and cpitype query parameters. Success and failure are forwarded unchanged
 * to the caller's JsonResponseListener.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ConnectionFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import org.json.JSONObject;

/**
 * Sends one CPI event and hands the response, or the failure, to the caller's listener.
 */
public final class UsCpiService {
    public interface StatusCallback {
        public void onResult(SimpleAPIStatus retval, Error error);
    }

    public static void sendCpiRequest(ConnectionFactory connFactory, String serverUrl, String appKey,
            String path, String offerId, String userId, String cpiType, final JsonResponseListener callback) {

        try {
            NetworkClient conn = connFactory.createConnection(1);
            conn.setUrl(NetworkUtils.getCpiServiceUrl(serverUrl, appKey));

            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            // path is given without a leading slash, so "install" becomes "/install".
            request.setPath("/" + path);
            request.addQueryParam("o", offerId);
            request.addQueryParam("u", userId);
            request.addQueryParam("cpitype", cpiType);

            conn.send(request, new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess(response);
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    callback.onFailure(error, response);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.error("USCPIService", "Invalid config", e);
            Error error = new Error(ErrorMap.INVALID_CONFIGURATION, e);
            // Configuration failures reach the same onFailure path as network errors, with an
            // empty JSONObject as the body, so the listener gets a non-null object here.
            callback.onFailure(error, new JSONObject());
        }
    }
}
