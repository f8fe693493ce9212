/*
 * Fetches variant configuration JSON from the server and hands it to callbacks. getVariants and
 * getRalnevanBootVariants both go through requestVariants, which sends a GET request tagged with
 * the app version to the variants URL. They get back only the response member named "ab" or
 * "ralnevanBoot". getServiceVariants sends the same request to the service-variants URL and
 * returns the whole response object. When the client cannot be set up because the credentials
 * configuration is invalid, the callback gets INVALID_CONFIGURATION before the method returns.
 * getUserSpecificDynamicConfiguration makes no request.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public class AB {

    private static final String logTag = AB.class.getSimpleName();

    @PrivateAPI
    public interface IGetVariantsCallback {

        void onComplete(SimpleAPIStatus status, Error error, JSONObject object);
    }

    @PrivateAPI
    public interface IGetServiceVariantsCallback extends IGetVariantsCallback {
    }

    @PrivateAPI
    public interface IGetUserSpecificDynamicConfigurationCallback {

        public void onComplete(SimpleAPIStatus status, Error error, JSONObject object);
    }

    /**
     * Returns the variants
     */
    public static void getVariants(final IGetVariantsCallback callback) {
        // Only the "ab" member reaches the callback; if the response lacks it or it is not an
        // object, the callback gets SERVER_UNEXPECTED_RESPONSE instead.
        requestVariants("ab", callback);
    }

    /**
     * Returns the ralnevanBoot variants
     */
    public static void getRalnevanBootVariants(final IGetVariantsCallback callback) {
        requestVariants("ralnevanBoot", callback);
    }

    /**
     * Returns the service variants
     */
    public static void getServiceVariants(final IGetServiceVariantsCallback callback) {
        try {
            NetworkClient networkClient = RalnevanState.createDefaultConnection().getClient(1);
            networkClient.setUrl(NetworkUtils.getServiceVariantsUrl(RalnevanState.getConfig().getServerUrl(),
                    Ralnevan.getInstance().getAppKey()));
            // A null key makes the handler pass the top-level response object through unchanged.
            networkClient.send(createVariantsRequest(), createResponseHandler(null, callback));
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.error(logTag, "Error getting variants: ", e);
            // The error path calls the callback directly here, so it runs on the caller's thread
            // before getServiceVariants returns.
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
        }
    }

    public static void getUserSpecificDynamicConfiguration(final IGetUserSpecificDynamicConfigurationCallback callback) {
        // Always fails with COMMON_APIMETHOD_NOT_SUPPORTED; nothing is sent and the result object
        // is null.
        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
    }

    private static HttpRequest createVariantsRequest() {
        HttpRequest r = new HttpRequest();
        r.setMethod("GET");
        // Requests to both URLs are built here, so both carry the app version as release_id.
        r.addQueryParam("release_id", Ralnevan.getInstance().getAppVersion());
        return r;
    }

    private static JsonResponseListener createResponseHandler(final String key, final IGetVariantsCallback callback) {
        return new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject e) {
                Logger.debug("RalnevanJsonHttpResponseHandler", "Response: " + e.toString());

                try {
                    // getJSONObject throws JSONException when the member is missing or not a JSON
                    // object, which lands in the catch below.
                    if (key != null) {
                        callback.onComplete(SimpleAPIStatus.success, null, e.getJSONObject(key));
                    } else {
                        callback.onComplete(SimpleAPIStatus.success, null, e);
                    }
                } catch (JSONException ex) {
                    Logger.error("RalnevanJsonHttpResponseHandler", "Couldn't get variants", ex);
                    callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, ex), null);
                }
            }

            @Override
            public void onFailure(Error e, JSONObject resp) {
                // The client's Error is forwarded as is and the response body resp is dropped, so
                // callers get null on every failure.
                callback.onComplete(SimpleAPIStatus.error, e, null);
            }
        };
    }

    /**
     * Shared by getVariants and getRalnevanBootVariants; key picks the member of the response to
     * return.
     */
    private static void requestVariants(final String key, final IGetVariantsCallback callback) {
        try {
            NetworkClient networkClient = RalnevanState.createDefaultConnection().getClient(1);
            networkClient.setUrl(NetworkUtils.getVariantsUrl(RalnevanState.getConfig().getServerUrl(),
                    Ralnevan.getInstance().getAppKey()));
            // The key is captured by the listener, so the member chosen here is the one extracted
            // when the response arrives.
            networkClient.send(createVariantsRequest(), createResponseHandler(key, callback));
        } catch (InvalidCredentialsConfigurationException e) {
            Logger.error(logTag, "Error getting variants: ", e);
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_CONFIGURATION, e), null);
        }
    }
}
