/*
 * Declares a paged blacklist lookup for a user id and a private check on a pair of user ids, each
 * reporting to a callback.
 */
package com.ralnevan.global.android.social.common;

public interface BlacklistApi {
    interface BlacklistPrivateApi {
        void isBlockedUser(String userId, String blockedUserId, Blacklist.__private.IIsBlockedUserCallback callback);
    }

    void checkBlacklist(String userId, String context, int page, int pageSize,
            Blacklist.ICheckBlacklistCallback callback);
}
