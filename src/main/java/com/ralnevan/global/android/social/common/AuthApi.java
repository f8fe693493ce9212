/*
 * Declares authentication operations that report through callbacks: authorizing a one-time token,
 * upgrading a user by interactive login, by direct credentials or with Facebook details, and
 * reading Facebook user details and their status. A nested private interface holds device-level
 * calls that sit apart from the public set.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

public interface AuthApi {
    interface AuthPrivateApi {
        void getNumberOfDeviceAssociatedUsers(Auth.__private.IGetNumberOfDeviceAssociatedUsersCallback callback);

        void deleteGuestCredentials(Auth.__private.IDeleteGuestCredentialsCallback callback);
    }

    void executeUserUpgrade(Activity activity, Auth.IExecuteUserUpgradeCallback callback);

    void authorizeToken(String oneTimeToken, Auth.IAuthorizeTokenCallback callback);

    /**
     * optIn is an int; the implementation sends it as a string and stores only whether it was
     * nonzero.
     */
    void upgradeGuestUser(String gamerTag, String password, String email, int optIn,
            Auth.IUpgradeGuestUserCallback callback);

    void getFacebookUserDetailStatus(Auth.IGetFacebookUserDetailStatusCallback callback);

    void getFacebookUserDetails(Auth.IGetFacebookUserDetailsCallback callback);

    void upgradeGuestUserWithFacebook(String facebookUserId, String facebookToken,
            String gamertag, String password, String email, String nickName, boolean isOptIn,
            Auth.IUpgradeGuestUserWithFacebookCallback callback);

}
