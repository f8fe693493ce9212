/*
 * Completes the guest-to-Facebook upgrade once the backend accepts it. On a JSON object reply it
 * deletes the stored guest credentials, then copies the supplied name, alias, e-mail, social
 * token, opt-in flag and birthday into the given MBUUser. It then sets the user's grade and
 * reports success. Any other reply leaves the user and the guest credentials untouched and reports
 * an error status.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.social.CommonAuth;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.JsonResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpgradeGuestUserSuccessListener extends JsonResponseListener {
    final Auth.IUpgradeGuestUserWithFacebookCallback callback;
    final String alias;
    final String birthday;
    final String email;
    final int emailOptIn;
    final String name;
    final FacebookSessionImpl impl;
    final String socialToken;
    final MBUUser user;

    UpgradeGuestUserSuccessListener(FacebookSessionImpl impl, MBUUser user, String name, String alias, String email, String socialToken, int emailOptIn, String birthday, Auth.IUpgradeGuestUserWithFacebookCallback callback) {
        this.impl = impl;
        this.user = user;
        this.name = name;
        this.alias = alias;
        this.email = email;
        this.socialToken = socialToken;
        this.emailOptIn = emailOptIn;
        this.birthday = birthday;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject response) {
        Logger.debug(FacebookSessionImpl.TAG, "UpgradeGuestUserWithFacebook Success: " + response.toString());
        // The guest credentials are removed before the callback fires, so the caller sees success
        // only after they are gone.
        CommonAuth.deleteGuestCredentials(RalnevanState.getContext());
        Logger.debug(FacebookSessionImpl.TAG, "Deleted guest credentials.");
        this.user.setName(this.name);
        this.user.setGamertag(this.alias);
        this.user.setEmail(this.email);
        this.user.setSocialToken(this.socialToken);
        // emailOptIn is stored as an int; any non-zero value, such as 1, becomes true.
        this.user.setEmailOptIn(this.emailOptIn != 0);
        this.user.setBirthday(this.birthday);
        // The grade is a fixed 2, not taken from a constructor argument.
        this.user.setGrade(2);
        this.callback.onComplete(SimpleAPIStatus.success, null);
    }

    @Override
    public final void onSuccess(JSONArray response) {
        // An array body, like a server error, skips every update above.
        this.callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE));
    }

    @Override
    public final void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
        this.callback.onComplete(SimpleAPIStatus.error, error);
    }

    @Override
    public final void onFailure(Throwable arg0, String arg1) {
        this.callback.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
}
