/*
 * Loads one user's profile by id with a GET to the user URL, using the id as the path. The JSON
 * reply is logged line by line and turned into an MBUParcelableUser for the handler. Request
 * failures go to the handler's onError. A connection that cannot be created is rethrown to the
 * caller after its stack trace is printed, so callers must handle both routes.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.ww.android.network.ConnectionFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserFetcher {

    public static void fetchUser(ConnectionFactory conn, String serverUrl, String appKey, String userId,
            final IRalnevanHttpResponseHandler.OnGetUserResponseHandler handler) throws InvalidCredentialsConfigurationException {

        try {
            NetworkClient netConn = conn.createConnection(1);
            netConn.setUrl(NetworkUtils.getUserUrl(serverUrl, appKey));

            HttpRequest request = new HttpRequest();
            request.setMethod("GET");
            // The request path is "/" followed by the id exactly as given.
            request.setPath("/" + userId);

            netConn.send(request, new JsonResponseListener() {

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // toString(1) pretty-prints the reply with one-space indentation, so
                        // splitting on newlines logs each JSON line separately.
                        final String[] json = response.toString(1).split("\n");
                        for (final String element : json) {
                            Logger.debug("RalnevanJsonHttpResponseHandler", element);
                        }
                    } catch (JSONException e) {
                        // A logging failure is only printed and does not stop the user from being
                        // built.
                        e.printStackTrace();
                    }
                    final MBUParcelableUser user = MBUParcelableUser.fromJson(response);
                    handler.onComplete(user);
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    handler.onError(error);
                }

            });

        } catch (InvalidCredentialsConfigurationException e) {
            e.printStackTrace();
            // The same exception is rethrown after printing, so the handler is not called on this
            // path.
            throw e;
        }
    }

}
