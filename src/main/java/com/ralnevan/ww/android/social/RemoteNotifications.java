/*
 * Wraps three calls to the remote-notification service: reading whether notifications are enabled
 * for the signed-in app user, switching them on or off, and posting a notification payload for a
 * sender. Each method follows the same steps: build a NetworkClient from the factory, attach
 * credentials made from the auth token pair, fill an HttpRequest with a path and HTTP method, and
 * pass it to the client with an anonymous JsonResponseListener. That listener turns the JSON reply
 * or the failure into a call on the caller's callback. No state is kept between calls.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.common.android.social.RemoteNotificationCallbacks.IBooleanResultCallback;
import com.ralnevan.common.android.social.RemoteNotificationCallbacks.INotificationCallback;
import com.ralnevan.common.android.social.RemoteNotificationCallbacks.IRemoteNotificationResponseCallback;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.NetworkClientFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the remote-notification endpoints. Every outcome is delivered through the
 * given callback. If the network client cannot be built, the callback gets RALNEVAN_NOT_INITIALIZED
 * and no request is sent.
 */
public final class RemoteNotifications
{
    /**
     * Log tag shared by the enable/disable methods; sendNotification logs under its own literal
     * tag instead.
     */
    private static final String TAG = "WWRemoteNotification";
    
    /**
     * Reports the result through onBooleanResult, passing false as the value on every error path,
     * so callers must check the status rather than the boolean.
     */
    public static void getRemoteNotificationsEnabled(String authToken, String authTokenSN, NetworkClientFactory networkClientFactory, final IBooleanResultCallback callback)
    {
        NetworkClient client;
        try
        {
            client = networkClientFactory.createClient(1);
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            Logger.error(TAG, "Received InvalidCredentialsConfigurationException", e);
            callback.onBooleanResult(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), false);
            return;
        }
        // Credentials are attached before send so the request carries the caller's auth token
        // pair.
        client.setAuth(NetworkUtils.createCredentials(authToken, authTokenSN));
        
        final HttpRequest request = new HttpRequest();
        
        final StringBuilder pathBuilder = new StringBuilder();
        // The same path serves the read here (GET) and the write in setRemoteNotificationsEnabled
        // (PUT or DELETE); only the HTTP method differs.
        pathBuilder.append("/@me/@self/@app");
        request.setPath(pathBuilder.toString());
        request.setMethod("GET");
        
        JsonResponseListener responseListener = new JsonResponseListener()
        {
            @Override
            public final void onSuccess(JSONObject response)
            {
                // A null body, or one without the enabled key, is treated as malformed; for
                // example a reply of {} gives error status, INVALID_DATA and value false.
                if (null != response && response.has("enabled"))
                {
                    try
                    {
                        // org.json's getBoolean also accepts the strings "true" and "false"; any
                        // other value type throws and is reported below as UNKNOWN_ERROR.
                        callback.onBooleanResult(SimpleAPIStatus.success, null, response.getBoolean("enabled"));
                    }
                    catch (JSONException e)
                    {
                        Logger.error(TAG, "JSONException occured", e);
                        callback.onBooleanResult(SimpleAPIStatus.error, new Error(ErrorMap.UNKNOWN_ERROR, e), false);
                    }
                }
                else
                {
                    callback.onBooleanResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), false);
                }
            }

            @Override
            public final void onFailure(Error error, JSONObject response)
            {
                Logger.error(TAG, "Received error while setting remote notifications", error);
                // The error from the network layer is handed to the callback unchanged.
                callback.onBooleanResult(SimpleAPIStatus.error, error, false);
            }
        };
        
        client.send(request, responseListener);
    }

    /**
     * enable=true sends PUT and false sends DELETE to the path that getRemoteNotificationsEnabled
     * reads; no request body is attached in either case.
     */
    public static void setRemoteNotificationsEnabled(final boolean enable, String authToken, String authTokenSN, NetworkClientFactory networkClientFactory, final INotificationCallback callback)
    {
        NetworkClient client;
        try
        {
            client = networkClientFactory.createClient(1);
        }
        catch (InvalidCredentialsConfigurationException e)
        {
            Logger.error(TAG, "Received InvalidCredentialsConfigurationException", e);
            callback.onNotification(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
            return;
        }
        client.setAuth(NetworkUtils.createCredentials(authToken, authTokenSN));
        
        final HttpRequest request = new HttpRequest();
        
        final StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/@me/@self/@app");
        request.setPath(pathBuilder.toString());
        request.setMethod(enable ? "PUT" : "DELETE");
        
        JsonResponseListener responseListener = new JsonResponseListener()
        {
            @Override
            public final void onSuccess(JSONObject response)
            {
                // The reply body is not inspected; any success response counts as done.
                callback.onNotification(SimpleAPIStatus.success, null);
            }

            @Override
            public final void onFailure(Error error, JSONObject response)
            {
                Logger.error(TAG, "Received error while setting remote notifications", error);
                callback.onNotification(SimpleAPIStatus.error, error);
            }
        };
        
        client.send(request, responseListener);
    }

    public static void sendNotification(String senderUserId, RemoteNotificationPayload notification, String authToken, String authTokenSN, NetworkClientFactory networkClientFactory, final IRemoteNotificationResponseCallback callback)
    {
        // A null or empty message fails with INVALID_DATA in the else branch before any client is
        // created, so a blank notification is never sent.
        if (notification.getMessage() != null && notification.getMessage().length() != 0)
        {
            NetworkClient client;
            try
            {
                client = networkClientFactory.createClient(1);
            }
            catch (InvalidCredentialsConfigurationException e)
            {
                Logger.error(TAG, "Received InvalidCredentialsConfigurationException", e);
                callback.onNotificationResponse(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null);
                return;
            }
            client.setAuth(NetworkUtils.createCredentials(authToken, authTokenSN));
            
            HttpRequest request = new HttpRequest();
            final StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append("/@app/@all/");
            // Encoding keeps characters such as '/' or spaces from changing the path; for example
            // "a b/c" becomes "a+b%2Fc".
            pathBuilder.append(URLEncoder.encode(senderUserId));
            request.setMethod("POST");
            request.setPath(pathBuilder.toString());
            // The payload JSON is serialized to a string and sent as one field named payload, not
            // as a nested object.
            JSONObject payloadJSON = notification.toJson();
            RequestBody requestBody = new RequestBody();
            requestBody.put("payload", payloadJSON.toString());
            request.setBody(requestBody);
            
            JsonResponseListener responseListener = new JsonResponseListener()
            {
                @Override
                public void onFailure(Error error, JSONObject response)
                {
                    Logger.error("RalnevanJsonHttpResponseHandler", "Received error", error);
                    callback.onNotificationResponse(SimpleAPIStatus.error, error, null);
                }
                
                @Override
                public void onSuccess(JSONObject response)
                {
                    Logger.debug("RalnevanJsonHttpResponseHandler", "Successfully sent notification: " + response.toString());
                    try
                    {
                        // fromJSON parses the reply; if parsing fails, the catch reports
                        // INVALID_DATA with a null response object.
                        callback.onNotificationResponse(SimpleAPIStatus.success, null, RemoteNotificationResponse.fromJSON(response));
                    }
                    catch (JSONException e)
                    {
                        Logger.error("RalnevanJsonHttpResponseHandler", "Received JSONException", e);
                        callback.onNotificationResponse(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e), null);
                    }
                }
            };

            client.send(request, responseListener);
        }
        else
        {
            // An empty message gets the same callback shape as the other errors: error status and
            // a null response.
            callback.onNotificationResponse(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
        }

    }
}
