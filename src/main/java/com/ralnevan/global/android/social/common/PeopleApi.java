/*
 * Declares user lookups via callbacks: the current user, one user or several by id, and friends or
 * friends with the game, paged by a start index string, page and page size. A nested private
 * interface adds a lookup by id and friends of a given User by first and count.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.User;

import java.util.List;

public interface PeopleApi {
    interface PeoplePrivateApi {
        void getUserPrivate(String userId, People.__private.IRemoveFriendCallback callback);

        void getUserFriends(User user, int first, int count, People.__private.IFriendsPageCallback callback);
    }

    void getCurrentUser(People.IGetCurrentUserCallback callback);

    void getFriends(String startIndex, int page, int pageSize, People.IGetFriendsCallback callback);

    void getFriendsWithGame(String startIndex, int page, int pageSize,
            People.IGetFriendsWithGameCallback callback);

    void getUser(String userId, People.IGetUserCallback callback);

    void getUsers(List<String> userIds, People.IGetUsersCallback callback);

}
