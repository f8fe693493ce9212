/*
 * Static pass-through for block-list queries. Both methods hand their arguments unchanged to
 * Blacklist2, which answers through the callback given, either with a page of the list or with a
 * single blocked flag.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.Requester;
import com.ralnevan.ww.android.social.Blacklist2;

import java.util.List;

@PrivateAPI
public class CommonBlacklist {

    @PrivateAPI
    public static interface ICheckBlacklistCallback {
        /**
         * The list arrives with a previous and a next start index, matching the startIndex and
         * count paging of checkBlacklist.
         */
        void onBlacklist(SimpleAPIStatus status, Error error, List<String> sortedBlacklist, int previousStartIndex, int nextStartIndex);
    }

    @PrivateAPI
    public static interface IIsBlockedUserCallback {
        void onBlockedResult(SimpleAPIStatus status, Error error, boolean isBlocked);
    }

    /**
     * This method declares no checked exceptions, unlike the app-data wrappers. startIndex and
     * count pass through unchanged, so their range rules are those of Blacklist2.
     */
    public static void checkBlacklist(
            final String ownerId,
            final String blockedOrUnblockedId,
            final int startIndex,
            final int count,
            final Requester requester,
            final String consumerKey,
            final String userAgent,
            final ICheckBlacklistCallback callback) {

        Blacklist2.checkBlacklist(
                ownerId,
                blockedOrUnblockedId,
                startIndex,
                count,
                requester,
                consumerKey,
                userAgent,
                callback);
    }

    /**
     * Checks one userId against ownerId's list, and the answer arrives as a boolean in
     * onBlockedResult.
     */
    public static void isBlockedUser(
            final String ownerId,
            final String userId,
            final Requester requester,
            final String consumerKey,
            final String userAgent,
            final IIsBlockedUserCallback callback) {

        Blacklist2.isBlockedUser(
                ownerId,
                userId,
                requester,
                consumerKey,
                userAgent,
                callback);

    }

}
