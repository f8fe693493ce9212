/*
 * Static pass-through for game lookups: getGamesJson fetches a page of games and getGame fetches a
 * single game by id. Each hands its arguments unchanged to GameService, which answers through the
 * callback given.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.network.Requester;
import com.ralnevan.ww.android.social.GameService;

import java.util.List;

@PrivateAPI
public class CommonGames {

    @PrivateAPI
    public static interface IGetGameCallback {
        void onGame(SimpleAPIStatus status, Error error, Game game);
    }

    @PrivateAPI
    public static interface IGetGamesJSONCallback {
        void onGamesJson(SimpleAPIStatus status, Error error, List<Game> games, int previousStartIndex, int nextStartIndex);
    }

    /**
     * Takes count before startIndex, the reverse of the people and block-list wrappers, and
     * GameService.getGames receives them in that same order. Paging results return through
     * onGamesJson.
     */
    public static void getGamesJson(final int count, final int startIndex, final Requester requester,
            final String server, final String appKey, final IGetGamesJSONCallback callback) {
        GameService.getGames(count, startIndex, requester, server, appKey, callback);
    }

    public static void getGame(String id, final Requester requester, final String server, final String appKey, final IGetGameCallback callback) {
        GameService.getGame(id, requester, server, appKey, callback);
    }
}
