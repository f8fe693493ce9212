/*
 * Declares the SDK's Facebook operations: authorizing and logging in to Facebook; logging in,
 * registering, upgrading a guest and linking an account on Ralnevan through Facebook; raw Graph
 * requests; friends; and the share, invite and requests dialogs. Every operation returns nothing
 * and reports its outcome through a callback. Most callback types are nested here, while user
 * details, guest status, guest upgrade and registration use callbacks from Auth and
 * Ralnevan.__private. Calls that show UI take the hosting Activity.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.List;

import org.apache.http.client.CookieStore;
import org.json.JSONObject;

/**
 * The SDK's Facebook session: login to Facebook and, through it, to Ralnevan, the Facebook
 * profile, friends and dialogs. {@link FacebookSessionImpl} is the implementation and
 * {@link FacebookSessionSingleton} holds the instance.
 */
@PrivateAPI
public interface FacebookSession {

    /**
     * The three outcomes of a Graph request, shared by requestGraphPath and request: the response
     * JSON, an SDK Error, or a cancel that carries no data.
     */
    @PrivateAPI
    public interface FBRequestResult {
        void onSuccess(JSONObject result);

        void onError(Error error);

        void onCancel();
    }

    @PrivateAPI
    public interface IIsSessionValidCallback {
        void onResult(SimpleAPIStatus status, boolean isValid);
    }

    @PrivateAPI
    public interface ILoginToFacebookCallback {
        /**
         * Both logins, revoke and the three dialogs report a CancelableAPIStatus. Logout, linking,
         * the friends list and the validity check report a SimpleAPIStatus, which has only success
         * and error.
         */
        void onResult(CancelableAPIStatus status, Error error);
    }

    /**
     * The login result with the merged Facebook and Ralnevan profile, or, when the Facebook
     * account needs a Ralnevan registration first, the error that says so with the profile.
     */
    @PrivateAPI
    public interface ILoginToRalnevanWithFacebookCallback {
        /**
         * Besides the profile, the full overload carries the SessionData, the Credentials and the
         * cookie store of the Ralnevan session.
         */
        void onResult(CancelableAPIStatus status, Error error, JSONObject facebookProfileJson, SessionData sessionData,
                Credentials sessionCredentials, CookieStore cookieStore);

        void onResult(Error error, JSONObject facebookProfileJson);
    }

    @PrivateAPI
    public interface ILogoutCallback {
        void onResult(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IRevokePermissionsCallback {
        /**
         * Revoke is the only callback here that hands back a JSON result together with its status
         * and error.
         */
        void onResult(CancelableAPIStatus status, JSONObject result, Error error);
    }

    @PrivateAPI
    public interface ILinkCurrentUserToCurrentFacebookAccountCallback {
        void onResult(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IGetFriendsCallback {
        void onResult(SimpleAPIStatus status, Error error, List<FacebookUser> friends);
    }

    @PrivateAPI
    public interface IShowShareDialogCallback {
        void onResult(CancelableAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IShowInviteDialogCallback {
        void onResult(CancelableAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IShowRequestsDialogCallback {
        void onResult(CancelableAPIStatus status, Error error);
    }

    /**
     * authorize takes a FacebookInitActivity and a request code, unlike loginToFacebook, which
     * takes any Activity and reports through ILoginToFacebookCallback.
     */
    void authorize(FacebookInitActivity initActivity, int requestCode);

    void revokePermissions(Context context, IRevokePermissionsCallback callback);

    void logout(ILogoutCallback callback);

    void linkFacebookAccount(String socialId, String email, String firstName,
            ILinkCurrentUserToCurrentFacebookAccountCallback callback);

    void getUserDetails(Auth.IGetFacebookUserDetailsCallback callback);

    void getGuestUserStatus(Auth.IGetFacebookUserDetailStatusCallback callback);

    /**
     * optin is an int here, whereas registerUser takes a boolean.
     */
    void upgradeGuestUser(String gamertag, String email, String socialId, String firstName, String lastName,
            String birthday, int optin, Auth.IUpgradeGuestUserWithFacebookCallback callback);

    void requestGraphPath(String path, FBRequestResult callback);

    /**
     * Unlike requestGraphPath, request also takes a parameter Bundle and the Facebook SDK's
     * HttpMethod.
     */
    void request(String graphPath, Bundle params, HttpMethod httpMethod, FBRequestResult callback);

    void loginToRalnevan(ILoginToRalnevanWithFacebookCallback callback);

    void registerUser(String gamertag, String pw, String socialId, String email, String firstName, String birthday,
            boolean optin, Ralnevan.__private.IRegisterUserWithFacebookCallback callback);

    /**
     * numFriends and rangePosition are the values that FacebookSessionRalnevanInterface.getFriends
     * passes from its howMany and offset arguments.
     */
    void getFriends(Activity activity, int numFriends, int rangePosition, IGetFriendsCallback callback);

    void showShareDialog(Activity activity, IShowShareDialogCallback callback);

    void showInviteDialog(Activity activity, String message, IShowInviteDialogCallback callback);

    void showRequestsDialog(Activity activity, String message, Bundle requestParams,
            IShowRequestsDialogCallback callback);

    /**
     * Hands an activity result to the Facebook session when the activity was tracked.
     */
    void onActivityResultTracked(Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Marks an activity whose result the Facebook session waits for.
     */
    void trackActivityStart(Activity activity);

    void loginToFacebook(Activity activity, ILoginToFacebookCallback callback);

    void checkSessionValid(IIsSessionValidCallback callback);
}
