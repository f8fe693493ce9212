/*
 * Static pass-through for people operations: fetching users by id or the current user, fetching
 * friends (all at once, by range, or only those with the game), and sending friend invites by
 * email or by user id. Each method forwards its arguments to the matching PeopleRequests call,
 * which reports the result through the callback given, and no state is kept between calls. Every
 * callback interface here takes a SimpleAPIStatus and an Error first.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.Requester;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.PeopleRequests;

import java.util.List;

@PrivateAPI
public class CommonPeople {

    @PrivateAPI
    public static interface IGetCurrentUserCallback {
        void onCurrentUser(SimpleAPIStatus status, Error error, User user);
    }

    @PrivateAPI
    public static interface IGetUsersCallback {
        void onUsers(SimpleAPIStatus status, Error error, List<User> user);
    }

    /**
     * Shared shape for friend-list results, a list of users plus previous and next start indexes;
     * both friend callback interfaces below add nothing to it.
     */
    @PrivateAPI
    public static interface IInternalGetFriendsCallback {
        void onFriends(SimpleAPIStatus status, Error error, List<User> friends, int previousStartIndex, int nextStartIndex);
    }

    @PrivateAPI
    public static interface IGetFriendsWithGameCallback extends IInternalGetFriendsCallback {
    }

    @PrivateAPI
    public static interface IGetFriendsCallback extends IInternalGetFriendsCallback {
    }

    /**
     * Reports only status and error, with no result value. The email variant below extends it
     * unchanged, so both kinds of invite report through onInviteResult.
     */
    @PrivateAPI
    public static interface ISendFriendInviteToUserIfPossibleCallback {
        void onInviteResult(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public static interface ISendFriendInviteToEmailIfPossibleCallback extends ISendFriendInviteToUserIfPossibleCallback {
    }

    /**
     * Declares only InvalidParameterException, while getCurrentUser declares only the credentials
     * exception and the friend and invite methods declare both. Each throws clause must cover what
     * its PeopleRequests call declares.
     */
    public static void getUsers(final List<String> userIDs, final Requester requester,
            final String consumerKey, final String userAgent, final IGetUsersCallback callback) throws InvalidParameterException {
        PeopleRequests.getUsers(userIDs, requester, consumerKey, userAgent, callback);
    }

    /**
     * Takes no user id, only the request context, and the result arrives in onCurrentUser.
     */
    public static void getCurrentUser(final Requester requester, final String consumerKey,
            final String userAgent, final IGetCurrentUserCallback callback)
        throws InvalidCredentialsConfigurationException {
        PeopleRequests.getCurrentUser(requester, consumerKey, userAgent, callback);
    }

    public static void getFriends(final String userId, final Requester requester,
            final String consumerKey, final String userAgent, final IGetFriendsCallback callback)
        throws InvalidParameterException, InvalidCredentialsConfigurationException {
        // start index and items per page of -1: pagination disabled
        PeopleRequests.getFriends(userId, -1,
                                  -1,
                                  requester,
                                  consumerKey,
                                  userAgent,
                                  callback);
    }

    /**
     * Makes the same PeopleRequests call as getFriends, but with the caller's startIndex and
     * itemsPerPage in place of the -1 values.
     */
    public static void getFriendsInRange(
            final String userId,
            final int startIndex,
            final int itemsPerPage,
            final Requester requester,
            final String consumerKey,
            final String userAgent,
            final IGetFriendsCallback callback)
        throws InvalidParameterException, InvalidCredentialsConfigurationException {
        PeopleRequests.getFriends(userId, startIndex, itemsPerPage, requester, consumerKey, userAgent, callback);
    }

    /**
     * Takes the same paging arguments as getFriendsInRange, but calls getFriendsWithGame and
     * requires the narrower IGetFriendsWithGameCallback type.
     */
    public static void getFriendsWithGame(
            final String userId,
            final int startIndex,
            final int itemsPerPage,
            final Requester requester,
            final String consumerKey,
            final String userAgent,
            final IGetFriendsWithGameCallback callback)
                throws InvalidParameterException, InvalidCredentialsConfigurationException {
        PeopleRequests.getFriendsWithGame(userId, startIndex, itemsPerPage, requester, consumerKey, userAgent, callback);
    }

    /**
     * Calls sendFriendInviteToEmailIfPossible with the email as given and reports through the
     * inherited onInviteResult.
     */
    public static void sendFriendInviteToEmail(
            final String email,
            final Requester requester,
            final String consumerKey,
            final String userAgent,
            final ISendFriendInviteToEmailIfPossibleCallback callback)
                throws InvalidParameterException, InvalidCredentialsConfigurationException {
        PeopleRequests.sendFriendInviteToEmailIfPossible(email, requester, consumerKey, userAgent, callback);
    }

    /**
     * Counterpart of sendFriendInviteToEmail keyed by userId, calling
     * sendFriendInviteToUserIfPossible with the same request context.
     */
    public static void sendFriendInviteToUser(
            final String userId,
            final Requester requester,
            final String consumerKey,
            final String userAgent,
            final ISendFriendInviteToUserIfPossibleCallback callback)
                throws InvalidParameterException, InvalidCredentialsConfigurationException {
        PeopleRequests.sendFriendInviteToUserIfPossible(userId, requester, consumerKey, userAgent, callback);
    }
}
