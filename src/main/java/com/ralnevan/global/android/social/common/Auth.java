package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

import org.json.JSONObject;

/**
 * This class provides some auth-specific operations.
 */
@PublicAPI
public final class Auth {

    /**
     * Callback interface to authorizeToken
     */
    @PublicAPI
    public static interface IAuthorizeTokenCallback {

        /**
         * onComplete handler method
         *
         * @param status
         *            indicates whether the operation was a success or an error.
         *
         * @param e
         *            if an error ocurred, status.error will be returned, along with error information in this parameter
         *
         */
        public void onComplete(SimpleAPIStatus status, Error e, String token);
    }

    /**
     * This method upgrades the current guest user.
     *
     * @param nickname
     *            Nick of the new user
     * @param password
     *            Password of the new user
     * @param emailAddress
     *            Email of the new user
     * @param optIn
     *            Whether the new user opts in to receive updates.
     *
     * @param onComplete
     *            return handler for upgradeGuestUser method
     */
    public static void upgradeGuestUser(String nickname, String password, String emailAddress, int optIn, final IUpgradeGuestUserCallback onComplete) {
        // optIn is an int here, whereas upgradeGuestUserWithFacebook takes a boolean.
        delegate.upgradeGuestUser(nickname, password, emailAddress, optIn, onComplete);
    }

    /**
     * Callback interface to upgradeGuestUser method
     */
    @PublicAPI
    public static interface IUpgradeGuestUserCallback {

        /**
         * onComplete handler method
         *
         * @param status
         *            indicates whether the operation was a success or an error.
         *
         * @param e
         *            if an error ocurred, status.error will be returned, along with error information in this parameter
         *
         */
        public void onComplete(SimpleAPIStatus status, Error e);
    }

    /**
     * Callback interface to getFacebookUserDetailStatus method
     */
    @PublicAPI
    public static interface IGetFacebookUserDetailStatusCallback {
        /**
         * onComplete handler method
         *
         * @param status
         *            the guest user status regarding the Facebook user details
         * @param e
         *            error information for error case
         * @param result
         *            the result object
         */

        public void onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus status, Error e, JSONObject result);

    }

    /**
     * Callback interface to getFacebookUserDetails method
     */
    @PublicAPI
    public static interface IGetFacebookUserDetailsCallback {
        /**
         * onComplete handler method
         *
         * @param status
         *            status.error will be returned when an error ocurred, along with error information.
         * @param e
         *            error information for error case
         * @param result
         *            the Facebook user details
         */
        public void onComplete(SimpleAPIStatus status, Error e, JSONObject result);
    }

    /**
     * Callback interface to upgradeGuestUserWithFacebook method
     */
    @PublicAPI
    public static interface IUpgradeGuestUserWithFacebookCallback {
        /**
         * onComplete handler method
         *
         * @param status
         *            status.error will be returned when an error ocurred, along with error information.
         * @param error
         *            the error message instance
         */
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    /**
     * Callback interface to executeUserUpgrade method
     */
    @PublicAPI
    public static interface IExecuteUserUpgradeCallback {
        /**
         * onComplete handler method
         *
         * @param status
         *            status.error will be returned when an error ocurred, along with error information.
         * @param error
         *            the error message instance
         */
        public void onComplete(CancelableAPIStatus status, Error error);
    }

    /**
     * Serves only the public methods; __private keeps its own delegate of another type, which is
     * set separately.
     */
    private static AuthApi delegate;
    private static final String logTag = Auth.class.getSimpleName();

    static {
        // Runs once, when Auth is first initialized.
        loadImplementation();
    }

    /**
     * A missing class is only logged; if no delegate gets installed, every public method throws
     * NullPointerException.
     */
    static void loadImplementation() {
        try {
            Class.forName("com.ralnevan.global.android.social.common.AuthImpl");
        } catch (ClassNotFoundException e) {
            Logger.error(logTag, "Not implemented", e);
        }
    }

    static void setDelegate(AuthApi delegate) {
        // The parameter shadows the field, so the class qualifier is required; without it the
        // parameter would be assigned to itself.
        Auth.delegate = delegate;
    }

    /**
     * This method authorizes a token into the current application instance
     *
     * @param onComplete
     *            return handler for authorizeToken method
     */
    public static void authorizeToken(String token, final IAuthorizeTokenCallback onComplete) {
        // No null check on delegate; it must have been installed first.
        delegate.authorizeToken(token, onComplete);
    }

    /**
     * This method can be called in order to get the user's details from
     * Facebook
     */
    public static void getFacebookUserDetails(final IGetFacebookUserDetailsCallback onComplete) {
        delegate.getFacebookUserDetails(onComplete);
    }

    /**
     * This method upgrades the guest user with the given user's details from Facebook
     */
    public static void upgradeGuestUserWithFacebook(String nickname, String email, String facebookId, String firstName, String lastName, String birthday, boolean optIn,final IUpgradeGuestUserWithFacebookCallback onComplete) {
        // The delegate takes them in AuthApi's order: Facebook id, token (the session's), gamertag, password (none), email, name
        delegate.upgradeGuestUserWithFacebook(facebookId, null, nickname, null, email, firstName, optIn, onComplete);
    }

    /**
     * This method returns the status of whether user has provided necessary
     * basic details from Facebook
     */
    public static void getFacebookUserDetailStatus(final IGetFacebookUserDetailStatusCallback onComplete) {
        delegate.getFacebookUserDetailStatus(onComplete);
    }

    /**
     * This method shows the user upgrade screen.
     *
     * @param activity
     *            Activity which invokes the user upgrade screen
     * @param onComplete
     *            return handler for executeUserUpgrade method
     */
    public static void executeUserUpgrade(android.app.Activity activity, final IExecuteUserUpgradeCallback onComplete) {
        // The activity is handed on as is; the result arrives as a CancelableAPIStatus, not a
        // SimpleAPIStatus.
        delegate.executeUserUpgrade(activity, onComplete);
    }

    /**
     * Private methods for internal use only.
     */
    //
    //        Not for public use.
    //
    @PrivateAPI
    public static class __private {

        /**
         * Independent of Auth.delegate; Auth.setDelegate never fills it, and the two methods below
         * throw NullPointerException while it is null.
         */
        private static AuthApi.AuthPrivateApi delegate;

        static {
            // Initializing this nested class does not initialize Auth, so the load has to be
            // triggered here too.
            loadImplementation();
        }

        static void setDelegate(AuthApi.AuthPrivateApi delegate) {
            // Inside __private, a bare "delegate" would mean the parameter, so the qualifier is
            // required.
            __private.delegate = delegate;
        }

        /**
         * Returns the number of different users associated with the current device
         */
        public static void getNumberOfDeviceAssociatedUsers(final IGetNumberOfDeviceAssociatedUsersCallback callback) {
            delegate.getNumberOfDeviceAssociatedUsers(callback);
        }

        @PrivateAPI
        public static interface IGetNumberOfDeviceAssociatedUsersCallback {

            void onComplete(SimpleAPIStatus status, Error e, JSONObject object);
        }

        /**
         * Callback interface to deleteGuestCredentials method
         */
        @PrivateAPI
        public static interface IDeleteGuestCredentialsCallback {
            /**
             * onComplete handler method
             *
             * @param status
             *            indicates whether the operation was a success or an error.
             *
             * @param e
             *            if an error ocurred, status.error will be returned, along with error information in this parameter
             *
             */
            public void onComplete(SimpleAPIStatus status, Error e);
        }

        /**
         * Removes the guest credentials.
         *
         * @param callback
         *            return handler for deleteGuestCredentials method
         */
        public static void deleteGuestCredentials(final IDeleteGuestCredentialsCallback callback) {
            // Forwards to the private delegate, not Auth.delegate.
            delegate.deleteGuestCredentials(callback);
        }
    }
}
