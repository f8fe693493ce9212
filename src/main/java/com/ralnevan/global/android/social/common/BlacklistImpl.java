/*
 * Implements blacklist calls by first checking that the SDK is initialized, then delegating to
 * CommonBlacklist with a fresh default connection, the configured environment and the app key.
 * Results from CommonBlacklist reach the caller's callback unchanged. Early failures still fill
 * every callback argument: false for the blocked flag, or a null list with zero total and zero
 * page size. A static initializer registers both implementations as delegates when the class is
 * initialized.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.social.CommonBlacklist;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

public final class BlacklistImpl extends CommonAPIBase implements BlacklistApi {

    public final static class BlacklistPrivateImpl extends CommonAPIBase.__private implements BlacklistPrivateApi {

        @Override
        public void isBlockedUser(String userId, String blockedUserId,
                final Blacklist.__private.IIsBlockedUserCallback callback) {
            // Without initialization the callback gets an invalid-session error and false, and
            // CommonBlacklist is not called; neither id is checked for null here, unlike userId in
            // checkBlacklist.
            if (!isRalnevanInitialized()) {
                Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                callback.onComplete(SimpleAPIStatus.error, error, false);
            }
            else {
                CommonBlacklist.isBlockedUser(userId, blockedUserId,
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState
                                .getConfig().getEnvironment(), Ralnevan.getInstance()
                                .getAppKey(), new CommonBlacklist.IIsBlockedUserCallback() {
                            @Override
                            public void onBlockedResult(SimpleAPIStatus status, Error error,
                                    boolean blocked) {
                                callback.onComplete(status, error, blocked);
                            }
                        });
            }
        }
    }

    @Override
    public void checkBlacklist(String userId, String context, int page, int pageSize,
            final Blacklist.ICheckBlacklistCallback callback) {
        // Initialization is checked before arguments, so an uninitialized call with a null userId
        // reports the session error, not the argument error.
        if (!BlacklistPrivateImpl.isRalnevanInitialized()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
        }
        else {
            // Only userId is validated; context, page and pageSize go to CommonBlacklist as given.
            if (userId == null) {
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT);
                callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            }
            else {
                CommonBlacklist.checkBlacklist(
                        userId,
                        context,
                        page,
                        pageSize,
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getEnvironment(),
                        Ralnevan.getInstance().getAppKey(),
                        new com.ralnevan.common.android.social.CommonBlacklist.ICheckBlacklistCallback() {

                            @Override
                            public void onBlacklist(SimpleAPIStatus status, Error error,
                                    List<String> userIds, int total, int pageSize) {
                                // This pageSize is the one from the response callback, which
                                // shadows the request parameter of the same name.
                                callback.onComplete(status, error, userIds, total, pageSize);
                            }
                        });
            }
        }
    }

    static {
        // Runs once on class initialization, registering both the public and the private
        // implementation.
        Blacklist.setDelegate(new BlacklistImpl());
        Blacklist.__private.setDelegate(new BlacklistPrivateImpl());
    }
}
