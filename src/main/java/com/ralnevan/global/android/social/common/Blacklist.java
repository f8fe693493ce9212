package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

import java.util.List;

/**
 * This class provides some blacklist-specific operations
 */
@PublicAPI
public final class Blacklist {
    /**
     * Callback interface for checkBlacklist
     */
    @PublicAPI
    public static interface ICheckBlacklistCallback {
        /**
         * onComplete handler method
         *
         * @param status indicates if the operation was a "success" or an "error"
         * @param e      error information for error case
         * @param result list of user-ids in the blacklist
         */
        public void onComplete(SimpleAPIStatus status, Error e, List<String> result, int start, int total);
    }

    @PrivateAPI
    public static class __private {
        /**
         * Used only by isBlockedUser; the paged methods go through Blacklist.checkBlacklist and so
         * through the outer delegate.
         */
        private static BlacklistApi.BlacklistPrivateApi delegate;

        static {
            // Initializing this nested class does not initialize Blacklist, so the load is
            // repeated here.
            loadImplementation();
        }

        static void setDelegate(BlacklistApi.BlacklistPrivateApi del) {
            __private.delegate = del;
        }

        /**
         * @hidden
         * <p/>
         * This method determines if user1 (first argument) has blocked user2 (second argument)
         *
         * @param userId1  first user id
         * @param userId2  second user id
         * @param callback API response callback
         */
        public static void isBlockedUser(String userId1, String userId2, final IIsBlockedUserCallback callback) {
            delegate.isBlockedUser(userId1, userId2, callback);
        }

        /**
         * @param user1    first User instances for comparison
         * @param user2    second User instance for comparison
         * @param callback API response callback
         * @hidden
         * <p/>
         * This method determines if user1 (first argument) has blocked user2 (second argument)
         */
        public static void isBlockedUser(User user1, User user2, final IIsBlockedUserCallback callback) {
            // Both users must be non-null; only their ids are used.
            isBlockedUser(user1.getId(), user2.getId(), callback);
        }

        @PrivateAPI
        public static interface IIsBlockedUserCallback {
            public void onComplete(SimpleAPIStatus status, Error e, boolean result);
        }

        @PrivateAPI
        public static interface ICheckBlacklist2Callback {

            /**
             * onComplete handler method
             *
             * @param status indicates if the operation was a "success" or an "error"
             * @param e      error information for error case
             * @param result list of users in the blacklist
             */
            public void onComplete(SimpleAPIStatus status, Error e, List<User> result, int start, int total);
        }

        /**
         * This method fetches the list of users present in the user's blacklist.
         * You optionally could limit the list of users by passing an index referred in the parameter
         * "startIndex" on which the block list beginning by the given index's position
         * would appear and limiting the number to have the previously specified "pageSize".
         *
         * @param userId1    id for the first user
         * @param userId2    id for the second user
         * @param pageSize   size of the maximum number of users that will be delivered in the method response.
         * @param startIndex start index on which the whole block list for a given user is fetched.
         * @param callback   callback reponsible of returning the result of the operation
         */
        public static void checkBlacklistPaged(final String userId1, String userId2, final int startIndex, final int pageSize, final ICheckBlacklist2Callback callback) {
            // checkBlacklist takes pageSize before start, the reverse of this method's parameters,
            // so the order is swapped on purpose here.
            Blacklist.checkBlacklist(userId1, userId2, pageSize, startIndex, new ICheckBlacklistCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error e, List<String> ids, final int start, final int total) {

                    if (status == SimpleAPIStatus.error) {
                        // -1 for start and total marks that there is no page data.
                        callback.onComplete(status, e, null, -1, -1);
                    } else {
                        // Second request: turns the page of ids into User objects; start and total
                        // are kept from the first response.
                        People.getUsers(ids, new People.IGetUsersCallback() {

                            @Override
                            public void onComplete(SimpleAPIStatus status, Error e, List<User> usersList) {
                                if (status == SimpleAPIStatus.error) {
                                    callback.onComplete(SimpleAPIStatus.error, e, null, -1, -1);
                                } else {
                                    // start and total describe the blacklist page, not usersList,
                                    // whose size may differ.
                                    callback.onComplete(SimpleAPIStatus.success, null, usersList, start, total);
                                }
                            }
                        });
                    }
                }
            });
        }

        /**
         * This method fetches the list of users present in the user's blacklist.
         * You optionally could limit the list of users by passing an index referred in the parameter
         * "startIndex" on which the block list beginning by the given index's position
         * would appear and limiting the number to have the previously specified "pageSize".
         *
         * @param user1      first user
         * @param user2      second user
         * @param pageSize   size of the maximum number of users that will be delivered in the method response.
         * @param startIndex start index on which the whole block list for a given user is fetched.
         * @param callback   callback reponsible of returning the result of the operation
         * @hidden
         */
        public static void checkBlacklistPaged(final User user1, User user2, final int startIndex, final int pageSize, final ICheckBlacklist2Callback callback) {

            checkBlacklistPaged(user1.getId(), user2.getId(), startIndex, pageSize, callback);
        }

        /**
         * This method fetches the list of users present in the user's blacklist.
         * You optionally could limit the list of users by passing an index referred in the parameter
         * "startIndex" on which the block list beginning by the given index's position
         * would appear and limiting the number to have the previously specified "pageSize".
         *
         * @param user1      user whose block list is being fetched
         * @param pageSize   size of the maximum number of users that will be delivered in the method response.
         * @param startIndex start index on which the whole block list for a given user is fetched.
         * @param callback   callback reponsible of returning the result of the operation
         */
        public static void checkBlacklistForUser(User user1, final int startIndex, final int pageSize, final ICheckBlacklist2Callback callback) {
            // Only user1 is dereferenced; null goes on as the second id.
            checkBlacklistPaged(user1.getId(), null, startIndex, pageSize, callback);
        }

    }

    /**
     * Serves checkBlacklist, and through it the paged methods in __private.
     */
    private static BlacklistApi delegate;

    static {
        loadImplementation();
    }

    /**
     * The log tag is a literal here, not a logTag field.
     */
    static void loadImplementation() {
        try {
            Class.forName("com.ralnevan.global.android.social.common.BlacklistImpl");
        } catch (ClassNotFoundException e) {
            Logger.error("Blacklist", "Not implemented", e);
        }
    }

    static void setDelegate(BlacklistApi del) {
        Blacklist.delegate = del;
    }

    /**
     * This method fetches the ids of the users present in the user's blacklist.
     *
     * @param pageSize   size of the maximum number of users that will be delivered in the method response.
     * @param start      start index on which the whole block list for a given user is fetched.
     * @param onComplete callback reponsible of returning the result of the operation
     */
    public static void checkBlacklist(String userId, String targetUserId, int pageSize, int start, ICheckBlacklistCallback onComplete) {
        // Parameter order is pageSize, then start; no null check on delegate.
        delegate.checkBlacklist(userId, targetUserId, pageSize, start, onComplete);
    }

}
