/*
 * Exposes static, callback-based user queries (the current user, users by id, friends, and friends
 * playing this game) that forward directly to a PeopleApi delegate. A nested __private class pages
 * friends and handles removal by forwarding to a separate PeoplePrivateApi delegate. Both
 * delegates are stored by package-level setDelegate methods. The static initializers of both
 * classes run loadImplementation, so the implementation class is loaded before the first call.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

import java.util.List;

@PublicAPI
public class People
{
    private static final String logTag = People.class.getSimpleName();

    /**
     * Class.forName initializes PeopleImpl only once, so the second call from the static
     * initializer of __private loads nothing new.
     */
    static
    {
        loadImplementation();
    }

    @PrivateAPI
    public static class __private
    {
        public interface IFriendsPageCallback
        {
            void onComplete (SimpleAPIStatus status, Error error, List<User> users, int pageSize, int start);
        }

        public interface IRemoveFriendCallback
        {
            void onComplete (SimpleAPIStatus status, Error error);
        }

        /**
         * Kept apart from the outer delegate. Both forwarding methods below dereference it without
         * a check, so it must be set before either is called.
         */
        private static PeopleApi.PeoplePrivateApi delegate;

        static
        {
            loadImplementation();
        }

        static void setDelegate(PeopleApi.PeoplePrivateApi api)
        {
            delegate = api;
        }

        public static void getFriends(User user, int pageSize, int start, IFriendsPageCallback callback)
        {
           delegate.getUserFriends(user, pageSize, start, callback);
        }

        public static void removeFriend(String userId, IRemoveFriendCallback callback)
        {
            delegate.getUserPrivate(userId, callback);
        }
    }

    @PublicAPI
    public interface IGetCurrentUserCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    @PublicAPI
    public interface IGetUserCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, User user);
    }

    @PublicAPI
    public interface IGetUsersCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users);
    }

    @PublicAPI
    public interface IGetFriendsCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users, int pageSize, int start);
    }

    @PublicAPI
    public interface IGetFriendsWithGameCallback
    {
        void onComplete(SimpleAPIStatus status, Error error, List<User> users, int pageSize, int start);
    }

    /**
     * Loads the implementation class, which registers the delegates
     */
    static void loadImplementation()
    {
        // If PeopleImpl cannot be found, the error is only logged and both delegates stay unset.
        try
        {
            Class.forName( "com.ralnevan.global.android.social.common.PeopleImpl" );
        }
        catch( ClassNotFoundException exception )
        {
            Logger.error(logTag, "Not implemented", exception);
        }
    }

    /**
     * Every public query forwards here without a null check, so registration has to happen before
     * the first query.
     */
    private static PeopleApi delegate;


    static void setDelegate(PeopleApi api)
    {
        delegate = api;
    }

    /**
     * @brief Get information about the current user.
     * @param callback  Callback interface for getCurrentUser
     */
    public static void getCurrentUser(IGetCurrentUserCallback callback)
    {
            delegate.getCurrentUser(callback);
    }

    /**
     * @brief Get information about a user
     * @param callback  Callback interface for getUser
     */
    public static void getUser(String userId, IGetUserCallback callback)
    {
            delegate.getUser(userId, callback);
    }

    /**
     * @brief Get information about a set of users
     * @param callback  Callback interface for getUsers
     */
    public static void getUsers(List<String> userIds, IGetUsersCallback callback)
    {
            delegate.getUsers(userIds, callback);
    }

    /**
     * @brief Get information about a user's friends.
     * @param callback  Callback interface for getFriends
     */
    public static void getFriends(String userId, int pageSize, int start, IGetFriendsCallback callback)
    {
            delegate.getFriends(userId, pageSize, start, callback);
    }

    /**
     * Convenience overload that pages by the user's id; a null user throws before anything is
     * forwarded to the delegate.
     */
    public static void getFriends(User user, int pageSize, int start, IGetFriendsCallback callback)
    {
        getFriends(user.getId(), pageSize, start, callback);
    }

    /**
     * @brief Get information about a user's friends that are playing this game.
     * @param callback  Callback interface for getFriendsWithGame
     */
    public static void getFriendsWithGame(String userId, int pageSize, int start, IGetFriendsWithGameCallback callback)
    {
            delegate.getFriendsWithGame(userId, pageSize, start, callback);
    }
}
