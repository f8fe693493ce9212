/*
 * Runs the user's session on the social server's users endpoint: logging in by name and password,
 * by stored auth token or by social account, registering a user, a social user or a guest,
 * resetting a password, validating names, and logging out. Every call that creates a session
 * builds a body that starts with the device id and goes through sendSessionRequest. It ends in
 * completeLogin, which writes the tokens into the shared Credentials, saves them, and then tells
 * the listeners and the caller. The handler owns one cookie store; every client it builds gets
 * that store, and logout empties it.
 */
package com.ralnevan.common.android.social;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.DeviceInfo;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialIdentity;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.network.ClientFactoryFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in and out against the social server's users endpoint (the social client of the
 * network factory). Every login and registration answers a session: the user, a long-lived
 * "auth_token" that is stored through CacheManager so that the next start can log in with it,
 * and an "oauth2_token" for the API requests. The onLogin callbacks hear of each successful
 * login, in list order, before the caller's callback; the onLogout callbacks hear of each logout.
 */
@PrivateAPI
public class CommonSessionHandler {

    /**
     * On success all five arguments are set, and the credentials and cookie store are this
     * handler's own live objects. On any error only status and error are non-null.
     */
    @PrivateAPI
    public static interface IOnLoginCallback {
        void onComplete(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials,
                CookieStore cookieStore);
    }

    /**
     * Called after the stored token, the in-memory tokens and the cookies are already cleared,
     * without waiting for the server's answer.
     */
    @PrivateAPI
    public static interface IOnLogoutCallback {
        void onLogout();
    }

    /**
     * The login and registration callbacks share onComplete with IOnLoginCallback.
     */
    @PrivateAPI
    public static interface ILoginWithExistingSessionCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public static interface ILoginWithUsernameAndPasswordCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public static interface IRegisterNewUserCallback extends IOnLoginCallback {
    }

    @PrivateAPI
    public static interface IRegisterNewGuestUserCallback extends IOnLoginCallback {
    }

    /**
     * A social account that has no user yet ends in onRegistrationRequired, with the server's
     * error code and the user data it knows.
     */
    @PrivateAPI
    public static interface ILoginWithSocialAccountCallback extends IOnLoginCallback {
        /**
         * The error is a ServerError built from the answer's "code" and "message" (0 and "" when
         * these are absent). userData is null when the answer has no "user" object.
         */
        void onRegistrationRequired(Error error, UserData userData);
    }

    /**
     * This is not an IOnLoginCallback: registerNewUserWithSocialAccount adapts it, so it gets the
     * login outcome through onResult and never a registration-required case.
     */
    @PrivateAPI
    public static interface IRegisterNewUserWithSocialAccountCallback {
        void onResult(CancelableAPIStatus status, Error error, SessionData sessionData, Credentials credentials,
                CookieStore cookieStore);
    }

    @PrivateAPI
    public static interface IForgotPasswordCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    private final Context context;
    /**
     * Shared with the caller: completeLogin writes the new tokens into it, logout nulls them, and
     * every client built here is given it.
     */
    private final Credentials credentials;
    private final ClientFactoryFactory clientFactoryFactory;
    private final AppConfig appConfig;
    private final String analyticsSessionId;
    private final String sdkVersion;
    /**
     * Held as given, not copied, so entries the caller adds later are heard on the next login or
     * logout.
     */
    private final List<IOnLoginCallback> onLoginCallbacks;
    private final List<IOnLogoutCallback> onLogoutCallbacks;
    /**
     * One store for the handler's lifetime. Each client gets it, the login callbacks receive it,
     * and logout clears it.
     */
    private final CookieStore cookieStore = new BasicCookieStore();

    /**
     * Throws InvalidConfigurationException when the app configuration has no consumer key.
     */
    public CommonSessionHandler(Context context, Credentials credentials, ClientFactoryFactory clientFactoryFactory,
            AppConfig appConfig, String analyticsSessionId, String sdkVersion, List<IOnLoginCallback> onLoginCallbacks,
            List<IOnLogoutCallback> onLogoutCallbacks) throws InvalidConfigurationException {
        // A null appConfig is rejected here too, before any field is set, rather than failing
        // later in createClient.
        if (appConfig == null || appConfig.getConsumerKey() == null || appConfig.getConsumerKey().length() == 0) {
            throw new InvalidConfigurationException("No consumer key configured");
        }
        this.context = context;
        this.credentials = credentials;
        this.clientFactoryFactory = clientFactoryFactory;
        this.appConfig = appConfig;
        this.analyticsSessionId = analyticsSessionId;
        this.sdkVersion = sdkVersion;
        this.onLoginCallbacks = onLoginCallbacks;
        this.onLogoutCallbacks = onLogoutCallbacks;
    }

    public void loginWithUsernameAndPassword(String userNameOrEmail, String password,
            ILoginWithUsernameAndPasswordCallback callback) {
        RequestBody body = newSessionBody();
        body.put("username", userNameOrEmail);
        body.put("password", password);
        // No registration callback is passed, so the answer is always treated as a session.
        sendSessionRequest("POST", "/login", body, callback, null);
    }

    /**
     * Logs in with the auth token stored by the last login; without one the callback gets
     * NO_AUTH_TOKEN.
     */
    public void loginWithExistingSession(ILoginWithExistingSessionCallback callback) {
        // Reads the credentials saved by CacheManager, not the in-memory Credentials, so a token
        // saved by an earlier login can be used.
        Credentials stored = CacheManager.loadCredentials(context);
        if (stored == null || !stored.hasAuth_Token()) {
            // No request is sent; the callback runs synchronously.
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.NO_AUTH_TOKEN), null, null, null);
            return;
        }
        RequestBody body = newSessionBody();
        body.put("auth_token", stored.getAuth_token());
        // On success completeLogin replaces both tokens with the ones in the server's answer.
        sendSessionRequest("POST", "/session", body, callback, null);
    }

    public void loginWithSocialAccount(SocialIdentity socialIdentity, String accessToken,
            final ILoginWithSocialAccountCallback callback) {
        RequestBody body = newSessionBody();
        putSocialIdentity(body, socialIdentity);
        body.put("access_token", accessToken);
        // The same callback is passed twice, once as the login callback and once as the
        // registration callback, so a "registration_required" answer reaches its
        // onRegistrationRequired.
        sendSessionRequest("POST", "/login", body, callback, callback);
    }

    public void registerNewUser(MBUUser newUser, IRegisterNewUserCallback callback) {
        // An empty path posts to the root of the users endpoint; a registration's answer is read
        // exactly like a login's.
        sendSessionRequest("POST", "", newUserBody(newUser), callback, null);
    }

    public void registerNewUserWithSocialAccount(MBUUser newUser, SocialIdentity socialIdentity,
            final IRegisterNewUserWithSocialAccountCallback callback) {
        RequestBody body = newUserBody(newUser);
        putSocialIdentity(body, socialIdentity);
        // An adapter that hands each argument on to onResult unchanged. With no registration
        // callback, "registration_required" is not looked at.
        sendSessionRequest("POST", "", body, new IOnLoginCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, Error error, SessionData sessionData,
                    Credentials credentials, CookieStore cookieStore) {
                callback.onResult(status, error, sessionData, credentials, cookieStore);
            }
        }, null);
    }

    /**
     * Registers a new guest. The server answers the session and the guest's secret, which is kept
     * with the guest's name until the guest is upgraded.
     */
    public void registerNewGuestUser(IRegisterNewGuestUserCallback callback) {
        RequestBody body = newSessionBody();
        // Apart from the device id, "guest" is the only field sent. completeLogin stores the
        // secret if the answer carries a non-empty "guest_secret".
        body.put("guest", "1");
        sendSessionRequest("POST", "", body, callback, null);
    }

    /**
     * Not a session request: both outcomes go straight to the callback, and nothing is stored.
     */
    public void requestPasswordReset(String user, final IForgotPasswordCallback callback) {
        try {
            HttpRequest request = new HttpRequest();
            request.setMethod("POST");
            request.setPath("/password_reset");
            RequestBody body = new RequestBody();
            body.put("email", user);
            request.setBody(body);
            createClient().send(request, new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.success, null);
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    callback.onComplete(SimpleAPIStatus.error, error);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Ends the session on the server (its outcome is only logged), forgets the stored and the
     * current tokens, and tells the onLogout callbacks.
     */
    public void logout() {
        Credentials stored = CacheManager.loadCredentials(context);
        // The server is told only when a token is stored; otherwise logout goes straight to the
        // local clearing below.
        if (stored != null && stored.hasAuth_Token()) {
            try {
                HttpRequest request = new HttpRequest();
                request.setMethod("DELETE");
                request.setPath("/session");
                request.addQueryParam("auth_token", stored.getAuth_token());
                // The DELETE is sent and logout continues without waiting; the token is already in
                // the query, so the clearing below does not remove it from this request.
                createClient().send(request, new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.debug("CommonSessionHandler", "Session ended on the server");
                    }

                    @Override
                    public void onFailure(Error error, JSONObject response) {
                        Logger.error("CommonSessionHandler", "Ending the session on the server failed", error);
                    }
                });
            } catch (InvalidCredentialsConfigurationException e) {
                Logger.error("CommonSessionHandler", "Ending the session on the server failed", e);
            }
        }
        // Storage, the in-memory tokens and the cookies are all cleared before any listener runs,
        // so each onLogout sees a fully logged-out state.
        CacheManager.clearCredentials(context);
        credentials.setAuth_token(null);
        credentials.setOAuth2Token(null);
        cookieStore.clear();
        for (IOnLogoutCallback onLogout : onLogoutCallbacks) {
            onLogout.onLogout();
        }
    }

    /**
     * A free name succeeds; a taken one comes with the server's suggestions.
     */
    public void validateGamerTag(String value,
            final IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler responseHandler)
            throws InvalidCredentialsConfigurationException {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath("/validate");
        request.addQueryParam("gamertag", value);
        // Here a credentials configuration failure from createClient is thrown to the caller and
        // not turned into a handler call.
        createClient().send(request, new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // A missing "valid" reads as false. So {"valid":false,"suggestions":["ann1"]}
                // gives onNameTaken(["ann1"]), and {} gives onNameTaken([]).
                if (response.optBoolean("valid")) {
                    responseHandler.onSuccess();
                } else {
                    List<String> suggestions = new ArrayList<String>();
                    JSONArray array = response.optJSONArray("suggestions");
                    // The guard on array covers an answer without suggestions; optString hands
                    // each entry on as a string.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        suggestions.add(array.optString(i));
                    }
                    responseHandler.onNameTaken(suggestions);
                }
            }

            @Override
            public void onFailure(Error error, JSONObject response) {
                responseHandler.onError(error);
            }
        });
    }

    public void validateEmail(String value,
            final IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler responseHandler)
            throws InvalidCredentialsConfigurationException {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setPath("/validate");
        request.addQueryParam("email", value);
        createClient().send(request, new JsonResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response.optBoolean("valid")) {
                    responseHandler.onSuccess();
                } else {
                    // An invalid email gets INVALID_DATA; unlike a gamertag, it comes with no
                    // suggestions.
                    responseHandler.onError(new Error(ErrorMap.INVALID_DATA));
                }
            }

            @Override
            public void onFailure(Error error, JSONObject response) {
                responseHandler.onError(error);
            }
        });
    }

    /**
     * The social server's users client, built with this handler's credentials and cookies.
     */
    private NetworkClient createClient() throws InvalidCredentialsConfigurationException {
        // A new client is built for every request from this handler's credentials, its cookie
        // store, the analytics session id and the app and SDK versions.
        NetworkClient client = clientFactoryFactory.create(credentials, cookieStore, analyticsSessionId, null,
                appConfig.getAppKey(), appConfig.getAppVersion(), sdkVersion).createClient(1);
        // The endpoint comes from the app config's base URL and app key, the same way CommonAuth
        // builds it from the values it is given.
        client.setEndpoint(NetworkUtils.getUsersUrl(appConfig.getBaseUrl(), appConfig.getAppKey()));
        return client;
    }

    private RequestBody newSessionBody() {
        RequestBody body = new RequestBody();
        // Every login and registration body starts from the device's ANDROID_ID.
        body.put("device_id", DeviceInfo.getAndroidId(context));
        return body;
    }

    private RequestBody newUserBody(MBUUser newUser) {
        RequestBody body = newSessionBody();
        JSONObject userJson = newUser.toJson();
        // Each user field is copied through optString, so a number arrives as text (1 becomes
        // "1"), and a nested object arrives as its JSON text.
        for (Iterator<String> keys = userJson.keys(); keys.hasNext();) {
            String key = keys.next();
            body.put(key, userJson.optString(key));
        }
        // The nickname is sent as the gamertag only when toJson produced no gamertag key.
        if (!userJson.has(MBUUser.Field.GAMERTAG.getKey())) {
            // A user registered by name chose it as the nickname: the platform takes it as the gamertag.
            body.put(MBUUser.Field.GAMERTAG.getKey(), newUser.getNickname());
        }
        // The password is taken from getPassword, not from the JSON copy above.
        body.put("password", newUser.getPassword());
        return body;
    }

    private static void putSocialIdentity(RequestBody body, SocialIdentity socialIdentity) {
        // Social login and social registration both add these three fields to a body that already
        // holds the device id.
        body.put("social_type", socialIdentity.getSocialType());
        body.put("social_id", socialIdentity.getSocialId());
        body.put("social_token", socialIdentity.getSocialToken());
    }

    /**
     * Sends a request that answers a session, and completes the login with it. With a
     * registration callback, an answer that asks for registration goes there instead.
     */
    private void sendSessionRequest(String method, String path, RequestBody body, final IOnLoginCallback callback,
            final ILoginWithSocialAccountCallback registrationCallback) {
        HttpRequest request = new HttpRequest();
        request.setMethod(method);
        request.setPath(path);
        request.setBody(body);
        try {
            createClient().send(request, new JsonResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Both conditions must hold. Any other answer goes to completeLogin, including
                    // one with "registration_required" that arrives without a registration
                    // callback.
                    if (registrationCallback != null && response.optBoolean("registration_required")) {
                        JSONObject userJson = response.optJSONObject("user");
                        registrationCallback.onRegistrationRequired(
                                new ServerError(response.optInt("code"), response.optString("message")),
                                userJson == null ? null : new UserData(userJson));
                        return;
                    }
                    completeLogin(response, callback);
                }

                @Override
                public void onFailure(Error error, JSONObject response) {
                    Logger.error("CommonSessionHandler", "Session request " + path + " failed", error);
                    // The error is handed on, but the server's error body is dropped.
                    callback.onComplete(CancelableAPIStatus.error, error, null, null, null);
                }
            });
        } catch (InvalidCredentialsConfigurationException e) {
            // The callback runs synchronously, before the public method returns.
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e), null, null,
                    null);
        }
    }

    private void completeLogin(JSONObject response, IOnLoginCallback callback) {
        final SessionData sessionData = new SessionData();
        try {
            // "user", "auth_token" and "oauth2_token" are required: getJSONObject and getString
            // throw when any is missing, and the answer then fails as SERVER_UNEXPECTED_RESPONSE.
            MBUUser user = MBUUser.fromJson(response.getJSONObject("user"));
            credentials.setAuth_token(response.getString("auth_token"));
            credentials.setOAuth2Token(response.getString("oauth2_token"));
            sessionData.user = user;
            sessionData.userId = user.getId();
            // The list is optional and a missing array gives none. An entry that is not an object
            // throws, and that fails the whole login.
            JSONArray messages = response.optJSONArray("system_messages");
            for (int i = 0; messages != null && i < messages.length(); i++) {
                sessionData.systemMessages.add(new SystemMessage(messages.getJSONObject(i)));
            }
            // Only a non-empty secret is stored, with the user's nickname as the guest name.
            // CommonAuth.deleteGuestCredentials clears them.
            String guestSecret = response.optString("guest_secret", "");
            if (guestSecret.length() > 0) {
                context.getSharedPreferences(MBUUser.GUEST_PREFERENCES, Context.MODE_PRIVATE).edit()
                        .putString(MBUUser.GUEST_USERNAME_KEY, user.getNickname())
                        .putString(MBUUser.GUEST_SECRET_KEY, guestSecret).commit();
            }
        } catch (JSONException e) {
            Logger.error("CommonSessionHandler", "Unexpected session response", e);
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e), null, null,
                    null);
            return;
        }
        // Nothing is saved until the whole answer has been read, so a malformed answer never
        // reaches storage.
        CacheManager.saveCredentials(context, credentials);
        // The listeners run first, in list order, then the caller; all of them get the same
        // SessionData, Credentials and cookie store objects.
        for (IOnLoginCallback onLogin : onLoginCallbacks) {
            onLogin.onComplete(CancelableAPIStatus.success, null, sessionData, credentials, cookieStore);
        }
        callback.onComplete(CancelableAPIStatus.success, null, sessionData, credentials, cookieStore);
    }
}
