/*
 * Response listener for authenticated requests that recovers once from an expired session.
 * onFailure maps a missing body to a network error and a JSON body to a server error. The
 * exception is an "error" code of 401, which triggers a re-login through the shared SDK state. On
 * a successful re-login, the new OAuth2 token is set on the same NetworkClient and the original
 * request is resent. That retry uses a listener that forwards every outcome back to this handler.
 * The reloginAttempted flag is the only state, shared by the first failure and the retry.
 */
package com.ralnevan.global.android.webview;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.social.common.SessionHandler;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.util.Credentials;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BankHttpResponseHandler extends JsonResponseListener
{
    private NetworkClient requestSender;
    private HttpRequest request;
    /**
     * Set before the first re-login. A second 401 on the retried request comes back through this
     * same handler and ends as an error instead of another login.
     */
    private boolean reloginAttempted;

    public BankHttpResponseHandler(NetworkClient requestSender, HttpRequest request) {
        this.requestSender = requestSender;
        this.request = request;
    }

    @Override
    public final void onFailure(Throwable e, String response) {
        // No body means the server never replied, which is reported as network unavailable.
        if (response == null) {
            e.printStackTrace();
            onError(new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE, e), null);
        } else {
            try {
                final JSONObject responseJson = new JSONObject(response);
                // A body that is not JSON, or that lacks an integer "error" field, throws and is
                // reported as an unexpected server response.
                int errorCode = responseJson.getInt("error");
                switch (errorCode) {
                    case 401:
                        if (reloginAttempted) {
                            onError(new ServerError(0, response, e), responseJson);
                            break;
                        }
                        reloginAttempted = true;
                        // Session expired: log in again and resend the request with the new token
                        RalnevanImpl.RalnevanState.loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {

                            @Override
                            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                                switch (status) {
                                    case success:
                                        // The token is stored on the shared sender, so this and
                                        // later requests through it use the new session.
                                        requestSender.setOAuth2Token(credentials.getOAuth2Token());
                                        requestSender.send(request, new JsonResponseListener() {
                                            @Override
                                            public void onSuccess(JSONObject response) {
                                                BankHttpResponseHandler.this.onSuccess(response);
                                            }

                                            @Override
                                            public void onFailure(Throwable cause, String response) {
                                                // Routing back here keeps reloginAttempted set, so a
                                                // repeated 401 falls into the error branch above.
                                                BankHttpResponseHandler.this.onFailure(cause, response);
                                            }

                                            @Override
                                            public void onError(com.ralnevan.global.android.lang.Error error, JSONObject sideChannel) {
                                                BankHttpResponseHandler.this.onError(error, sideChannel);
                                            }
                                        });
                                        break;
                                    case cancel:
                                        // The (JSONObject) null cast picks the overload taking an
                                        // Error and a JSONObject, not the String-taking onFailure.
                                        onFailure(new com.ralnevan.global.android.lang.Error(ErrorMap.LOGINREG_LOGIN_CANCELLED), (JSONObject) null);
                                        break;
                                    case error:
                                        // A missing auth token is passed on with the original 401
                                        // body; other login errors carry no JSON.
                                        if (error.getCode() == ErrorMap.NO_AUTH_TOKEN.getCode()) {
                                            onError(error, responseJson);
                                        } else {
                                            onFailure(error, (JSONObject) null);
                                        }
                                        break;
                                }
                            }
                        });
                        break;
                    default:
                        // Every other error code becomes a ServerError carrying the raw body and
                        // the parsed JSON.
                        onError(new ServerError(0, response, e), responseJson);
                        break;
                }
            } catch (JSONException exception) {
                Logger.error("BankHttpResponseHandler", exception.getLocalizedMessage(), exception);
                onError(new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, exception), null);
            }
        }
    }
}
