package com.ralnevan.global.android;

import android.app.Activity;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.ui.webview.WebViewArchDelegate;
import com.ralnevan.us.android.data.CPIProduct;
import com.ralnevan.ww.android.social.CpiProducts;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges messages from page script to native calls. Each message carries a "parameterValues"
 * field holding the text of a JSON array. Handlers that reply do so through the evaluator with
 * text shaped as {"parameterValues": [status, error, ...results], "callback": "<id>"}. Any parse
 * failure before the native call only logs and returns, so the script gets no reply for that
 * message.
 */
public final class JsApiTunnelHandlers {
    private static final String LOG_NAME = "MBJSAPITunnel";

    /**
     * Takes one boolean argument at position 0. If it is missing or not a boolean, the message is
     * dropped.
     */
    private static void setOpaque(JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "JSUIWindow_setOpaque");
        JSONArray parameterValues;
        try {
            // The field is read as text and then parsed, so a missing field or text that is not a
            // JSON array ends the handler here.
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        try {
            // The value is only checked; it is not passed on.
            parameterValues.getBoolean(0);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter shouldBeOpaque from incoming message: " + e.getMessage());
            return;
        }

        // Only reached when position 0 held a boolean, whichever value it had.
        WebViewArchDelegate.setOpaque();

    }

    /**
     * Takes one argument at position 0, the URL, and sends no reply to the script. The URL is
     * passed on as read, with no further checks.
     */
    private static void openUrl(final Activity activity, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "JSUIWindow_openURL");
        final String url;
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        try {
            url = parameterValues.getString(0);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter url from incoming message: " + e.getMessage());
            return;
        }

        WebViewArchDelegate.openUrlExternally(activity, url);

    }

    /**
     * Takes a page key at position 0 and sends no reply to the script.
     */
    private static void presentPageWithKey(final Activity activity, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "JSUIWindow_presentPageWithKey");
        final String key;
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        try {
            key = parameterValues.getString(0);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter key from incoming message: " + e.getMessage());
            return;
        }

        WebViewArchDelegate.presentExperience(activity, key);

    }

    /**
     * Takes no data arguments; only the callback id is read from the message. The reply is
     * [status, error, products].
     */
    private static void getCpiProducts(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "CPIProduct_getProducts");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // The callback id's position is resolved before any data argument is read. This block is
        // repeated in every replying handler below, so a change to the rule must be made in each
        // one.
        final int _callbackIndex;
        // optString gives "" when "functions" is absent, which selects the fallback branch below.
        String functions = tunnelMsg.optString("functions");
        // When present, "functions" must be JSON array text. Its first element is the position in
        // parameterValues where the callback id sits. For example, functions "[2]" with parameters
        // ["a", 5, "cb9"] gives position 2 and id "cb9". Malformed "functions" text drops the
        // whole message, even if the parameters are well formed.
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            // If the first element is missing or not a number, the position becomes -1. The reply
            // then carries the callback id "-1".
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            // Without "functions", the callback id is taken to be the last parameter. For example,
            // ["a", 5, "cb9"] gives position 2. An empty array gives -1, and so a reply with "-1".
            _callbackIndex = parameterValues.length() - 1;
        }
        // Copied into a final local so the anonymous callback below can capture it.
        final int callbackIndex = _callbackIndex;
        // The reply is sent from the completion callback. parameterValues is captured and read
        // again only at that point.
        CpiProducts.fetchProducts(new CpiProducts.ProductListCallback() {
            
            @Override
            public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<CPIProduct> products) {
                // The reply is assembled as text. Each helper's output is spliced in unquoted, so
                // each one must produce JSON value text for the reply to parse. Only the callback
                // id is escaped through JSONObject.quote. A position outside the array yields "-1"
                // rather than an exception.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        cpiProductsToJson(products) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes a product as a JSON object at position 0. The reply is [status, error].
     */
    private static void acceptCpiOffer(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "CPIProduct_acceptOffer");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final CPIProduct cpiProduct;
        try {
            // Keys are passed through sanitizeJsonKeys before the product reads them. Any failure,
            // including position 0 not being an object, drops the message with no reply.
            JSONObject cpiProductJson = sanitizeJsonKeys(parameterValues.getJSONObject(0));
            cpiProduct = new CPIProduct();
            cpiProduct.updateWithJsonObjectFromTunnel(cpiProductJson);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter product from incoming message: " + e.getMessage());
            return;
        }

        CpiProducts.openProductInMarket(cpiProduct, new CpiProducts.OpenProductCallback() {
            
            @Override
            public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) +
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes howMany at position 0 and startOffset at position 1. The reply is [status, error,
     * games, offset, totalGames].
     */
    private static void getGames(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "Game_getGames");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        // getInt accepts numbers and numeric strings. A non-integer number is cut down to an int.
        // Anything else drops the message.
        final int howMany;
        try {
            howMany = parameterValues.getInt(0);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter howMany from incoming message: " + e.getMessage());
            return;
        }

        final int startOffset;
        try {
            startOffset = parameterValues.getInt(1);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter startOffset from incoming message: " + e.getMessage());
            return;
        }

        // The two counts are passed through without range checks. Zero or negative values go on to
        // Games as they are.
        Games.getGames(howMany, startOffset, new Games.IGetGamesCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<Game> games, int offset, int totalGames) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gamesToJson(games) + ", " +
                        intToString(offset) + ", " +
                        intToString(totalGames) +
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes no data arguments. The reply is [status, error, game].
     */
    private static void getCurrentGame(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "Game_getCurrentGame");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        Games.getCurrentGame(new Games.IGetCurrentGameCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Game game) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gameToJson(game) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes a game read by parseGame from the parameter array. The reply is [status, error].
     */
    private static void launchGame(final ScriptEvaluator evaluator, final Activity activity, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "Game_launchGame");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        // Parsing happens before the launch, so a game that cannot be parsed never reaches
        // Games.launchGame and gets no reply.
        final Game game;
        try {
            game = parseGame(parameterValues); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter game from incoming message: " + e.getMessage());
            return;
        }

        // The activity is handed on for the launch. The reply is sent only when the callback
        // fires.
        Games.launchGame(activity, game, new Games.ILaunchGameCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) +
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Same argument layout and reply shape as launchGame, but it opens the game's store page
     * instead of launching it.
     */
    private static void showGameInStore(final ScriptEvaluator evaluator, final Activity activity, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "Game_showGameInStore");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final Game game;
        try {
            game = parseGame(parameterValues); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter game from incoming message: " + e.getMessage());
            return;
        }

        Games.openGameInMarket(activity, game, new Games.IOpenGameInMarketCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) +
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes one leaderboard id at position 0. The reply is [status, error, leaderboard].
     */
    private static void getLeaderboardForId(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getLeaderboardForId");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final String leaderboardId;
        try {
            // A missing position 0 drops the message. An empty id is passed on as it is.
            leaderboardId = parameterValues.getString(0); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboardId from incoming message: " + e.getMessage());
            return;
        }

        Leaderboard.getLeaderboard(leaderboardId, new Leaderboard.IGetLeaderboardCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    GameLeaderboard leaderboard) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gameLeaderboardToJson(leaderboard) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes a list of leaderboard ids, read by getStringListParameter from position 0. The reply
     * is [status, error, leaderboards].
     */
    private static void getLeaderboardsForIds(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getLeaderboardsForIds");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final List<String> leaderboardIds;
        try {
            leaderboardIds = getStringListParameter(parameterValues, 0); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboardIds from incoming message: " + e.getMessage());
            return;
        }

        Leaderboard.getLeaderboards(leaderboardIds, new Leaderboard.IGetLeaderboardsCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<GameLeaderboard> leaderboards) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gameLeaderboardsToJson(leaderboards) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes no data arguments; only the callback id is read. The reply is [status, error,
     * leaderboards].
     */
    private static void getAllLeaderboards(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getAllLeaderboards");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        Leaderboard.getAllLeaderboards(new Leaderboard.IGetAllLeaderboardsCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<GameLeaderboard> leaderboards) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gameLeaderboardsToJson(leaderboards) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes a leaderboard read by parseGameLeaderboard, then count at position 1 and startIndex at
     * position 2. The reply is [status, error, scores]. If "functions" is absent, the callback id
     * must be the last element, after these three.
     */
    private static void getScoresForLeaderboard(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getScoresForLeaderboard");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        // Parsed first, so a bad leaderboard drops the message before count and startIndex are
        // checked.
        final GameLeaderboard leaderboard;
        try {
            leaderboard = parseGameLeaderboard(parameterValues);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
            return;
        }

        final int count;
        try {
            count = parameterValues.getInt(1); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter count from incoming message: " + e.getMessage());
            return;
        }

        final int startIndex;
        try {
            startIndex = parameterValues.getInt(2); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter startIndex from incoming message: " + e.getMessage());
            return;
        }

        // count and startIndex are passed through without range checks.
        Leaderboard.getScores(leaderboard, count, startIndex, new Leaderboard.IGetScoresCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<Score> scores) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        scoresToJson(scores) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Same argument layout and checks as getScoresForLeaderboard, but it asks only for friends'
     * scores.
     */
    private static void getFriendsScoresForLeaderboard(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getFriendsScoresForLeaderboard");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final GameLeaderboard leaderboard;
        try {
            leaderboard = parseGameLeaderboard(parameterValues);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
            return;
        }

        final int count;
        try {
            count = parameterValues.getInt(1); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter count from incoming message: " + e.getMessage());
            return;
        }

        final int startIndex;
        try {
            startIndex = parameterValues.getInt(2); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter startIndex from incoming message: " + e.getMessage());
            return;
        }

        Leaderboard.getFriendsScores(leaderboard, count, startIndex, new Leaderboard.IGetFriendsScoresCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status,
                    com.ralnevan.global.android.lang.Error error, List<Score> scores) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        scoresToJson(scores) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Takes a leaderboard read by parseGameLeaderboard and a user read by parseUser from position
     * 1. The reply is [status, error, score].
     */
    private static void getScoreForLeaderboard(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getScoreForLeaderboard");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final GameLeaderboard leaderboard;
        try {
            leaderboard = parseGameLeaderboard(parameterValues);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
            return;
        }

        // The user must parse, or the message is dropped with no reply.
        final User user;
        try {
            user = parseUser(parameterValues, 1); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter user from incoming message: " + e.getMessage());
            return;
        }

        Leaderboard.getScore(leaderboard, user, new Leaderboard.IGetScoreCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    Score score) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        scoreToJson(score) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

}
