/*
 * Provides user lookups, friend lists and a friend-invite call for the People API, registering a
 * public delegate and a separate private delegate when the class is initialized. The public
 * methods check the Ralnevan state, then call a CommonPeople static request with a fresh default
 * connection, the configured base URL and the app key, and adapt its callback to the caller's.
 * Exceptions thrown by those CommonPeople calls become Error values: InvalidParameterException
 * becomes COMMON_APIMETHOD_INVALID_ARGUMENT, and InvalidCredentialsConfigurationException becomes
 * RALNEVAN_NOT_INITIALIZED. getUser builds on getUsers, and the private getUserFriends builds on
 * People.getFriendsWithGame.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.social.CommonPeople;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class PeopleImpl is used to implement People Delegate
 * 
 */
public class PeopleImpl extends CommonAPIBase implements PeopleApi {

    static {
        // The public People API gets this instance; this runs once, when the class is initialized.
        People.setDelegate(new PeopleImpl());
        // People.__private gets a separate PeopleCalls instance for the private calls.
        People.__private.setDelegate(new PeopleCalls());
    }

    /** {@inheritDoc} */
    @Override
    public final void getCurrentUser(final People.IGetCurrentUserCallback callback) {
        // Unlike the other methods here, this one gates on Ralnevan.__private.isSessionValid()
        // rather than isRalnevanInitialized().
        if (Ralnevan.__private.isSessionValid()) {
            // The session may already hold the current user; a request is sent only when it is
            // null.
            User cachedCurrentUser = RalnevanImpl.RalnevanState.getSession().getCurrentUser();
            if (cachedCurrentUser == null) {
                try {
                    // This call reads the app key from the config, whereas the other methods use
                    // Ralnevan.getInstance().getAppKey(); the fetched user is handed to the
                    // callback but is not stored on the session here.
                    CommonPeople.getCurrentUser(RalnevanImpl.RalnevanState
                            .createDefaultConnection(), RalnevanImpl.RalnevanState.getConfig()
                            .getBaseUrl(), RalnevanImpl.RalnevanState.getConfig().getAppKey(),
                            new CommonPeople.IGetCurrentUserCallback() {
                        @Override
                        public void onCurrentUser(SimpleAPIStatus status, Error error,
                                User user) {
                            callback.onComplete(status, error, user);

                        }
                    });
                } catch (InvalidCredentialsConfigurationException e) {
                    // A credentials configuration problem is reported as RALNEVAN_NOT_INITIALIZED
                    // rather than as a session error.
                    Error ralnevanError = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
                    Logger.error("PeopleImpl", "Ralnevan not initialize", ralnevanError);
                    callback.onComplete(SimpleAPIStatus.error, ralnevanError, null);
                }
            } else {
                // On a cache hit the callback runs synchronously on the calling thread with
                // success, a null error and the cached user.
                callback.onComplete(SimpleAPIStatus.success, null, cachedCurrentUser);
            }
        } else {
            // An invalid session yields COMMON_APIINVALID_SESSION, the same code the other methods
            // use when Ralnevan is not initialized.
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("PeopleImpl", "Invalid session", error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void getUser(String id, final People.IGetUserCallback callback) {
        // A one-element list lets getUser reuse getUsers, so it inherits that method's
        // initialization check and exception mapping.
        List<String> ids = new ArrayList<String>();
        ids.add(id);
        getUsers(ids, new People.IGetUsersCallback() {
            /** {@inheritDoc} */
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<User> users) {
                // Only the first user is taken, and status and error pass through unchanged, so a
                // success with an empty or null list reaches the caller as a success with a null
                // user.
                if (users != null && users.size() > 0) {
                    callback.onComplete(status, error, users.get(0));
                } else {
                    callback.onComplete(status, error, null);
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public final void getUsers(List<String> ids, final People.IGetUsersCallback callback) {
        if (!PeopleCalls.isRalnevanInitialized()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("PeopleImpl", "Invalid session", error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        } else {
            try {
                // Any InvalidParameterException from this call is caught below and reported
                // through the same callback; ids gets no null or empty check here.
                CommonPeople.getUsers(ids, RalnevanImpl.RalnevanState
                        .createDefaultConnection(), RalnevanImpl.RalnevanState.getConfig()
                        .getBaseUrl(), Ralnevan
                        .getInstance().getAppKey(), new CommonPeople.IGetUsersCallback() {
                    @Override
                    public void onUsers(SimpleAPIStatus status, Error error, List<User> users) {
                        callback.onComplete(status, error, users);
                    }
                });
            } catch (InvalidParameterException e) {
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error("PeopleImpl", "Invalid parameters. Missing user id's", error);
                callback.onComplete(SimpleAPIStatus.error, error, null);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void getFriends(String id, int start, int count, final People.IGetFriendsCallback callback) {
        if (!PeopleCalls.isRalnevanInitialized()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("PeopleImpl", "Invalid session", error);
            // Error paths report startIndex and totalResults as 0, so callers must check status to
            // tell a failed page from an empty one.
            callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
        } else {
            try {
                // The id, start and count are forwarded together, and the startIndex and
                // totalResults returned by the request reach the caller unchanged.
                CommonPeople.getFriendsInRange(id, start, count, RalnevanImpl.RalnevanState
                        .createDefaultConnection(), RalnevanImpl.RalnevanState.getConfig()
                        .getBaseUrl(), Ralnevan
                        .getInstance().getAppKey(), new CommonPeople.IGetFriendsCallback() {

                    @Override
                    public void onFriends(SimpleAPIStatus status, Error error, List<User> friends,
                            int startIndex, int totalResults) {
                        callback.onComplete(status, error, friends, startIndex, totalResults);
                    }

                });
            } catch (InvalidParameterException e) {
                // Mapped to COMMON_APIMETHOD_INVALID_ARGUMENT; the log text names a missing user
                // id.
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error("PeopleImpl", "Missing user id", error);
                callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            } catch (InvalidCredentialsConfigurationException e) {
                // Credentials configuration failures map to RALNEVAN_NOT_INITIALIZED but are
                // logged with the text Invalid session.
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
                Logger.error("PeopleImpl", "Invalid session", error);
                callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void getFriendsWithGame(String id, int start, int count,
            final People.IGetFriendsWithGameCallback callback) {
        if (!PeopleCalls.isRalnevanInitialized()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            Logger.error("PeopleImpl", "Invalid session", error);
            callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
        } else {
            try {
                // Same flow as getFriends, but it calls CommonPeople.getFriendsWithGame instead of
                // getFriendsInRange; paging values and exception mapping match getFriends.
                CommonPeople.getFriendsWithGame(id, start, count,
                        RalnevanImpl.RalnevanState.createDefaultConnection(),
                        RalnevanImpl.RalnevanState.getConfig().getBaseUrl(), 
                        Ralnevan.getInstance().getAppKey(),
                        new CommonPeople.IGetFriendsWithGameCallback() {

                            @Override
                            public void onFriends(SimpleAPIStatus status, Error error,
                                    List<User> friends, int startIndex, int totalResults) {
                                callback.onComplete(status, error, friends, startIndex,
                                        totalResults);
                            }

                        });
            } catch (InvalidParameterException e) {
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                Logger.error("PeopleImpl", "Missing user id", error);
                callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            } catch (InvalidCredentialsConfigurationException e) {
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
                Logger.error("PeopleImpl", "Invalid session", error);
                callback.onComplete(SimpleAPIStatus.error, error, null, 0, 0);
            }
        }
    }

    /**
     * The Class PeopleCalls implements all People requests.
     * 
     */
    public final static class PeopleCalls extends CommonAPIBase.__private implements
            PeopleApi.PeoplePrivateApi {
        /**
         * Instantiates a new people calls.
         */
        public PeopleCalls() {
            super();
        }

        /**
         * Gets the user's friends who have the game.
         * 
         * @param user
         *            the user
         * @param start
         *            the start
         * @param count
         *            the count
         * @param callback
         *            the callback
         */
        @Override
        public void getUserFriends(User user, int start, int count,
                final People.__private.IFriendsPageCallback callback) {
            // This goes through the public People.getFriendsWithGame, so it gets that method's
            // session check and error mapping. offset and totalSize are passed to onComplete
            // unchanged.
            People.getFriendsWithGame(user.getId(), start, count, new People.IGetFriendsWithGameCallback() {
                /** {@inheritDoc} */
                @Override
                public void onComplete(SimpleAPIStatus status, Error error, List<User> users,
                        int offset, int totalSize) {
                    callback.onComplete(status, error, users, offset, totalSize);
                }
            });
        }

        /**
         * Sends a friend invite to the user if possible.
         * 
         * @param userId
         *            the user id
         * @param callback
         *            the callback
         */
        @Override
        public void getUserPrivate(String userId, final People.__private.IRemoveFriendCallback callback) {
            // There is no session check or logging here. Failures go straight to onComplete with
            // status error.
            try {
                // userId is passed on unchanged, and both exceptions from this call are reported
                // as status error with the same codes getFriends uses.
                CommonPeople.sendFriendInviteToUser(userId, RalnevanImpl.RalnevanState
                        .createDefaultConnection(), RalnevanImpl.RalnevanState.getConfig()
                        .getBaseUrl(), Ralnevan.getInstance().getAppKey(),
                        new CommonPeople.ISendFriendInviteToUserIfPossibleCallback() {

                            @Override
                            public void onInviteResult(SimpleAPIStatus status, Error error) {
                                callback.onComplete(status, error);
                            }

                        });
            } catch (InvalidParameterException e) {
                Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
                callback.onComplete(SimpleAPIStatus.error, error);
            } catch (InvalidCredentialsConfigurationException e) {
                Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
                callback.onComplete(SimpleAPIStatus.error, error);
            }
        }
    }
}
