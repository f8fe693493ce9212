/*
 * Fetches the game catalogue for an app key and returns either a slice of it or a single game
 * through callbacks. getGames downloads the full "games" array and slices it on the client using
 * start and count. getGame appends the game id to the same base URL and reads a single "game"
 * object. Parse errors are reported as SERVER_UNEXPECTED_RESPONSE. Connection-creation failures
 * are reported as COMMON_APIINVALID_SESSION, both through the callback.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.common.android.social.CommonGames;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ConnectionFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameService {

    /**
     * Paging happens on the client: the reply holds every game, and only indices from start up to
     * start+count-1 are kept.
     */
    public static void getGames(final int count, final int start, ConnectionFactory conn, String server, String appKey,
            final CommonGames.IGetGamesJSONCallback callback) {
        try {
            NetworkClient netConn = conn.createConnection(2);
            netConn.setUrl(NetworkUtils.getGamesUrl(server, appKey));
            HttpRequest request = new HttpRequest();
            request.setMethod("GET");

            netConn.send(request, new JsonResponseListener() {

                @Override
                public void onSuccess(final JSONObject response) {
                    Logger.debug("WWGames", "Server Response: " + (response != null ? response.toString() : ""));
                    final ArrayList<Game> games = new ArrayList<Game>();
                    try {
                        final JSONArray gameData = response.getJSONArray("games");
                        final int gamesSize = gameData.length();
                        // The loop stops at whichever bound comes first. For example, with 10
                        // games, start 8 and count 5, only indices 8 and 9 are kept. A start past
                        // the end gives an empty list and still reports success.
                        for (int i = start; i < gamesSize && i < start + count; i++) {
                            final JSONObject gameObject = gameData.getJSONObject(i);
                            final Game game = new Game();
                            game.populateFromJson(gameObject);

                            games.add(game);
                        }
                        // The reported offset is the requested start, and the count is the number
                        // actually returned, which is 2 in the example above.
                        callback.onGamesJson(SimpleAPIStatus.success, null, games, start, games.size());
                    } catch (final JSONException e) {
                        final Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
                        callback.onGamesJson(SimpleAPIStatus.error, error, null, 0, 0);
                    }

                }

                @Override
                public void onFailure(final Error error, final JSONObject body) {
                    callback.onGamesJson(SimpleAPIStatus.error, error, null, 0, 0);
                }

            });

        } catch (final InvalidCredentialsConfigurationException e) {
            // This error is built without the caught exception as its cause, unlike the
            // parse-error path.
            final Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            callback.onGamesJson(SimpleAPIStatus.error, error, null, 0, 0);
        }
    }

    /**
     * gameId is appended to the games URL as a path segment exactly as given.
     */
    public static void getGame(String gameId, ConnectionFactory conn, String server, String appKey, final CommonGames.IGetGameCallback callback) {
        try {
            NetworkClient netConn = conn.createConnection(2);
            netConn.setUrl(NetworkUtils.getGamesUrl(server, appKey) + "/" + gameId);
            HttpRequest request = new HttpRequest();
            request.setMethod("GET");

            netConn.send(request, new JsonResponseListener() {

                @Override
                public void onSuccess(final JSONObject response) {
                    Logger.debug("WWGames", "Server Response: " + (response != null ? response.toString() : ""));
                    try {
                        // A reply without a "game" object is reported as an unexpected response,
                        // not as a missing game.
                        final JSONObject gameObject = response.getJSONObject("game");
                        Game game = new Game();
                        game.populateFromJson(gameObject);

                        callback.onGame(SimpleAPIStatus.success, null, game);
                    } catch (final JSONException e) {

                        final Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
                        callback.onGame(SimpleAPIStatus.error, error, null);
                    }

                }

                @Override
                public void onFailure(final Error error, final JSONObject body) {
                    callback.onGame(SimpleAPIStatus.error, error, null);
                }

            });

        } catch (final InvalidCredentialsConfigurationException e) {
            final Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            callback.onGame(SimpleAPIStatus.error, error, null);
        }
    }
}
