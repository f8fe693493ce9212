/*
 * Implements the auth API by handing work to CommonAuth, the Facebook session singleton and the
 * login UI, then converting each result into the public callback types. The token and device-count
 * calls read the connection, environment and app key from RalnevanImpl.RalnevanState and the
 * Ralnevan singleton, so that state must be set up first. upgradeGuestUser sends its own PUT
 * request and, on a JSON object reply, clears stored guest credentials and rewrites the session
 * user in place. A static initializer registers an instance of each class as the delegate of Auth
 * and Auth.__private when this class is initialized.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.common.android.social.CommonAuth;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.DeviceInfo;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AuthImpl extends CommonAPIBase implements AuthApi {

    /**
     * Private auth calls; both forward CommonAuth's status, error and result to the caller's
     * callback without change.
     */
    public final static class AuthPrivateImpl extends CommonAPIBase.__private implements AuthPrivateApi {

        @Override
        public void deleteGuestCredentials(final Auth.__private.IDeleteGuestCredentialsCallback callback) {
            // Unlike the other CommonAuth calls here, this one takes no connection, environment or
            // app key and runs without an initialization check.
            CommonAuth.deleteGuestCredentials(new CommonAuth.IDeleteGuestCredentialsCallback() {

                @Override
                public void onComplete(SimpleAPIStatus status, Error error) {
                    callback.onComplete(status, error);
                }
            });
        }

        @Override
        public void getNumberOfDeviceAssociatedUsers(
                final Auth.__private.IGetNumberOfDeviceAssociatedUsersCallback callback) {
            // The device is identified by the Android id of the current Ralnevan context, sent
            // together with the configured environment and app key.
            CommonAuth.getNumberOfDeviceAssociatedUsers(DeviceInfo.getAndroidId(RalnevanImpl.RalnevanState
                    .getContext()), RalnevanImpl.RalnevanState.getConfig().getEnvironment(), Ralnevan
                    .getInstance().getAppKey(),
                    new CommonAuth.IGetNumberOfDeviceAssociatedUsersCallback() {
                        @Override
                        public void onComplete(SimpleAPIStatus status, Error error, JSONObject result) {
                            callback.onComplete(status, error, result);
                        }
                    });
        }
    }

    @Override
    public void authorizeToken(final String oneTimeToken, final Auth.IAuthorizeTokenCallback callback) {
        // Checked before any RalnevanState lookup; without a session the callback gets an error and
        // a null guid, and nothing is sent.
        if (!AuthPrivateImpl.isRalnevanInitialized()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("AuthImpl", "Invalid session", error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
            return;
        }
        try {
            // A new default connection is created for each call and passed with the current
            // environment and app key.
            CommonAuth.authorizeToken(oneTimeToken, RalnevanImpl.RalnevanState.createDefaultConnection(), RalnevanImpl.RalnevanState
                .getConfig()
                .getEnvironment(),
                Ralnevan.getInstance().getAppKey(), new com.ralnevan.common.android.social.CommonAuth.IAuthorizeTokenCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error,
                            String guid) {
                        callback.onComplete(status, error, guid);
                    }
                });
        }
        catch (InvalidParameterException e) {
            // The InvalidParameterException is reported as an invalid-argument error wrapping the
            // cause, so the callback still gets a result with a null guid instead of the exception
            // reaching the caller.
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            Logger.error("AuthImpl", error.getDescription(), error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
    }

    /**
     * Checks run in this order: a null session user gives MISSING_DATA, a grade other than 1 gives
     * INVALID_DATA, and only after both pass is the request built and sent.
     */
    @Override
    public void upgradeGuestUser(final String gamertag, final String password,
            final String email, final int optIn, final Auth.IUpgradeGuestUserCallback callback) {
        // The session user is cast to MBUUser so its grade and setters can be reached.
        final MBUUser session = (MBUUser) RalnevanImpl.RalnevanState.getSession().getUser();
        if (session != null) {
            if (session.getGrade() == 1) {
                try {
                    RequestBody body = new RequestBody();
                    body.put("gamertag", gamertag);
                    // The form value is a string, for example optIn 3 is sent as "3".
                    body.put("opt_in", "" + optIn);
                    body.put("password", password);
                    // The same password fills both password and password_confirmation, so the
                    // confirmation always matches.
                    body.put("password_confirmation", password);
                    // Email is sent only when non-empty; a null or "" email is left out of the
                    // body, yet on success the session email is still set to that value.
                    if (email != null && email.length() > 0) {
                        body.put("email", email);
                    }

                    // Each call builds a fresh client whose credentials come from the configured
                    // environment and the app key.
                    NetworkClient client = RalnevanImpl.RalnevanState.createDefaultConnection().createClient(1);
                    client.setCredentials(NetworkUtils.createCredentials(RalnevanImpl.RalnevanState.getConfig().getEnvironment(),
                            Ralnevan.getInstance().getAppKey()));

                    // Send request.
                    HttpRequest request = new HttpRequest();
                    request.setMethod("PUT");
                    // The path is the user id alone, for example an id of 42 gives "/42".
                    request.setPath("/" + session.getId());
                    request.setBody(body);
                    // Each of the four listener methods ends by calling the callback once.
                    client.send(request, new JsonResponseListener() {

                        @Override
                        public void onJsonObject(JSONObject json) {
                            Logger.debug("RalnevanJsonHttpResponseHandler", "UpgradeGuestUser Success: "
                                    + json.toString());
                            // Guest credentials are cleared only on a JSON object reply, before
                            // the session fields are changed.
                            CommonAuth.clearGuestCredentials(RalnevanImpl.RalnevanState.getContext());
                            Logger
                                    .debug("RalnevanJsonHttpResponseHandler", "Deleted guest credentials.");
                            // The session user is updated in place to match what was sent: the
                            // gamertag also becomes the nickname, opt-in becomes true for any
                            // nonzero value, and grade goes from 1 to 2, so a second call then
                            // fails with INVALID_DATA.
                            session.setGamertag(gamertag);
                            session.setNickname(gamertag);
                            session.setEmail(email);
                            session.setOptIn(optIn != 0);
                            session.setPassword(password);
                            session.setGrade(2);
                            callback.onComplete(SimpleAPIStatus.success, null);
                        }

                        @Override
                        public void onJsonArray(JSONArray array) {
                            // An array reply counts as an unexpected server response, and the
                            // session stays unchanged.
                            callback.onComplete(SimpleAPIStatus.error,
                                    new Error(
                                            ErrorMap.SERVER_UNEXPECTED_RESPONSE));
                        }

                        @Override
                        public void onError(final Error e, final JSONObject errorData) {
                            // The server's error is passed on as given; errorData is not
                            // forwarded.
                            callback.onComplete(SimpleAPIStatus.error, e);
                        }

                        @Override
                        public void onFailure(Throwable t, String result) {
                            // Any transport failure is reported as NETWORK_UNAVAILABLE whatever
                            // the throwable, and t and result are not forwarded.
                            Error e = new Error(
                                    ErrorMap.NETWORK_UNAVAILABLE);
                            callback.onComplete(SimpleAPIStatus.error, e);
                        }
                    });
                }
                catch (InvalidCredentialsConfigurationException e) {
                    // A credentials configuration exception from the try block is reported as
                    // INVALID_CONFIGURATION with the cause attached.
                    callback.onComplete(SimpleAPIStatus.error,
                            new Error(
                                    ErrorMap.INVALID_CONFIGURATION, e));
                }
            }
            else {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            }
        }
        else {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.MISSING_DATA));
        }
    }

    @Override
    public void getFacebookUserDetailStatus(Auth.IGetFacebookUserDetailStatusCallback callback) {
        // Passes the callback straight to the Facebook session singleton, with no initialization
        // check here.
        FacebookSessionSingleton.getInstance().getGuestUserStatus(callback);
    }

    @Override
    public void getFacebookUserDetails(Auth.IGetFacebookUserDetailsCallback callback) {
        // Same direct handoff as above, for the user details lookup.
        FacebookSessionSingleton.getInstance().getUserDetails(callback);
    }

    @Override
    public void upgradeGuestUserWithFacebook(String facebookUserId, String facebookToken,
            String gamertag, String password, String email, String displayName, boolean isOptIn,
            Auth.IUpgradeGuestUserWithFacebookCallback callback) {
        // The boolean becomes 1 or 0 for the singleton's int opt-in parameter.
        int isOptInInt = 0;
        if (isOptIn) {
            isOptInInt = 1;
        }
        // Gamertag, email, Facebook user id, display name and opt-in reach the singleton; the two
        // remaining arguments are passed as null.
        FacebookSessionSingleton.getInstance().upgradeGuestUser(gamertag, email, facebookUserId,
                displayName, null, null, isOptInInt, callback);
    }

    @Override
    public void executeUserUpgrade(Activity activity, final Auth.IExecuteUserUpgradeCallback callback) {
        // Opens the login UI and maps its three outcomes onto CancelableAPIStatus: cancel and
        // success carry a null error, and the logged-in User is not passed on.
        RalnevanImpl.RalnevanState.showLogin(activity, new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
            @Override
            public void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null);
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
                callback.onComplete(CancelableAPIStatus.error, error);
            }

            @Override
            public void onComplete(User user) {
                callback.onComplete(CancelableAPIStatus.success, null);
            }
        });
    }

    static {
        // Runs once, when this class is initialized; Auth gets no delegate from here before that.
        Auth.setDelegate(new AuthImpl());
        Auth.__private.setDelegate(new AuthPrivateImpl());
    }
}
