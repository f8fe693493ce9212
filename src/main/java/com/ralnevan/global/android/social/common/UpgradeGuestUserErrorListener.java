/*
 * Listens to a backend reply in the guest upgrade flow where, judging by the handlers, the useful
 * outcome arrives as an error code rather than as a success. It keeps the account fields it was
 * built with. On error code 117 it hands them all, along with the callback, to
 * FacebookSessionImpl.completeGuestUpgrade. Every other reply finishes the callback with an error
 * status.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.JsonResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpgradeGuestUserErrorListener extends JsonResponseListener {
    final Auth.IUpgradeGuestUserWithFacebookCallback callback;
    final String displayName;
    final String email;
    final String firstName;
    final int grade;
    final FacebookSessionImpl impl;
    final String lastName;
    final String name;
    final String password;
    final String socialToken;

    UpgradeGuestUserErrorListener(FacebookSessionImpl facebookSessionImpl, Auth.IUpgradeGuestUserWithFacebookCallback callback, String name, int grade, String password, String email, String displayName, String firstName, String lastName, String socialToken) {
        this.impl = facebookSessionImpl;
        this.callback = callback;
        this.name = name;
        this.grade = grade;
        this.password = password;
        this.email = email;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.socialToken = socialToken;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        // A success body counts as a failure here, because the flow only proceeds on the 117
        // error; it reports FACEBOOK_ERROR.
        Logger.error(FacebookSessionImpl.TAG, "_upgradeGuestUserWithFacebook: Some unknown error from Facebook.");
        this.callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_ERROR));
    }

    @Override
    public final void onSuccess(JSONArray response) {
        Logger.error(FacebookSessionImpl.TAG, "_upgradeGuestUserWithFacebook: Unexpected response.");
        this.callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
    }

    @Override
    public final void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
        // 117: the e-mail address is new, so the upgrade can go ahead
        if (error.getCode() == 117) {
            // The callback is passed along rather than completed, so this listener reports nothing
            // on this path.
            this.impl.completeGuestUpgrade(this.name, this.grade, this.password, this.email, this.displayName, this.firstName, this.lastName, this.socialToken, this.callback);
        } else if (error.getCode() == 106) {
            // Code 106 and any other code both return the server's Error; 106 only adds a log
            // line.
            Logger.error(FacebookSessionImpl.TAG, "_upgradeGuestUserWithFacebook: This social account's e-mail address was already bound to another Ralnevan user.");
            this.callback.onComplete(SimpleAPIStatus.error, error);
        } else {
            this.callback.onComplete(SimpleAPIStatus.error, error);
        }
    }

    @Override
    public final void onFailure(Throwable arg0, String arg1) {
        // Network failures discard the Throwable and report NETWORK_UNAVAILABLE.
        this.callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
}
