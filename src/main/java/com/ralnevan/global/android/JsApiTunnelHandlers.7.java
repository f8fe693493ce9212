package com.ralnevan.global.android;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.ww.android.social.Reward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static handlers for messages from the JS API tunnel. Each handler reads "parameterValues" (a
 * JSON array given as a string) and optionally "functions" (a JSON array of callback indexes),
 * calls a native API, and sends the result back through the ScriptEvaluator as a JSON message. The
 * *ToJson helpers produce the fragments of those replies.
 */
public final class JsApiTunnelHandlers {

    /**
     * Expects parameterValues [leaderboard object, score number, ...] plus a callback id. It
     * replies with status ordinal, error and resulting score.
     */
    private static void handleGameLeaderboardUpdateScore(final ScriptEvaluator evaluator, final JSONObject dWJsArgs) {
        JSONArray parameters;
        Logger.verbose("MBJSAPITunnel", "GameLeaderboard_updateCurrentUserScoreForLeaderboard");

        // The first array contains an array of the parameter values passed to the native method:

        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters from incoming message: " + e.getMessage()));
            return;
        }

        // The second array gives the index of the JS callback passed in:

        final String dWJsFunctions = dWJsArgs.optString("functions");
        int callback_index = -1;
        // optString yields "" when "functions" is absent, which selects the last-parameter
        // fallback below.
        if (!dWJsFunctions.equals("")) {
            try {
                // Only the first entry of "functions" is used. A missing or non-numeric entry
                // gives -1, which makes the reply's callback the string "-1".
                callback_index = new JSONArray(dWJsFunctions).optInt(0, -1);
            } catch (final JSONException e) {
                Logger.error("MBJSAPITunnel",
                        ("Failed to create array from functions in incoming message: " + e.getMessage()));
                return;
            }
        } else {
            // With no "functions" entry, the callback id is taken to be the last parameter. For
            // example, with parameterValues [{...}, 120.5, "cb7"] the index is 2 and the reply
            // carries "cb7".
            callback_index = parameters.length() - 1;
        }

        // Next, extract each native input parameter one at a time, and
        // then call the corresponding native method:
        com.ralnevan.global.android.data.GameLeaderboard leaderboard;
        double score;
        // The anonymous callback can only capture a final local, and callback_index is assigned
        // more than once.
        final int callback_index1 = callback_index;

        try {
            // The leaderboard is always read from parameter 0 and the score from parameter 1.
            leaderboard = parseGameLeaderboard(parameters);
        } catch (final Exception e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameter leaderboard from incoming message: " + e
                    .getMessage()));
            // Every early return here leaves the JS callback uncalled. Only a completed native
            // call produces a reply.
            return;
        }
        try {
            // getDouble accepts any JSON number and numeric strings. A missing index aborts before
            // the native call.
            score = parameters.getDouble(1);
        } catch (final Exception e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameter value from incoming message: " + e.getMessage()));
            return;
        }
        Leaderboard.updateCurrentUserScore(
                leaderboard,
                score,

                new Leaderboard.IUpdateCurrentUserScoreCallback() {
                    @Override
                    public final void onComplete(
                            final com.ralnevan.global.android.lang.SimpleAPIStatus status,
                            final com.ralnevan.global.android.lang.Error error,
                            final com.ralnevan.global.android.data.Score score1) {
                        // The reply is built by string concatenation. A Java null from errorToJson
                        // or scoreToJson becomes the text null, which is a JSON null in the array.
                        // Slot order (status, error, score) is what the JS side reads.
                        evaluator.evaluateScript("{\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                                + errorToJson(error) + ", " + scoreToJson(score1) + "]," + "\"callback\": "
                                + quoteString(parameters.optString(callback_index1, "-1")) + "}");
                    }
                }
        );
    }

    /**
     * Expects parameterValues [leaderboard object, ...] plus a callback id. It replies with status
     * ordinal and error only.
     */
    private static void handleGameLeaderboardDeleteScore(final ScriptEvaluator evaluator, final JSONObject dWJsArgs) {
        JSONArray parameters;
        Logger.verbose("MBJSAPITunnel", "GameLeaderboard_deleteCurrentUserScoreForLeaderboard");

        // The first array contains an array of the parameter values passed to the native method:

        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters from incoming message: " + e.getMessage()));
            return;
        }

        // The second array gives the index of the JS callback passed in:

        final String dWJsFunctions = dWJsArgs.optString("functions");
        int callback_index = -1;
        if (!dWJsFunctions.equals("")) {
            try {
                callback_index = new JSONArray(dWJsFunctions).optInt(0, -1);
            } catch (final JSONException e) {
                Logger.error("MBJSAPITunnel",
                        ("Failed to create array from functions in incoming message: " + e.getMessage()));
                return;
            }
        } else {
            callback_index = parameters.length() - 1;
        }

        // Next, extract each native input parameter one at a time, and
        // then call the corresponding native method:
        com.ralnevan.global.android.data.GameLeaderboard leaderboard;
        final int callback_index1 = callback_index;

        try {
            leaderboard = parseGameLeaderboard(parameters);
        } catch (final Exception e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameter leaderboard from incoming message: " + e
                    .getMessage()));
            return;
        }
        Leaderboard.deleteCurrentUserScore(
                leaderboard,

                new Leaderboard.IDeleteCurrentUserScoreCallback() {
                    @Override
                    public final void onComplete(
                            final com.ralnevan.global.android.lang.SimpleAPIStatus status,
                            final com.ralnevan.global.android.lang.Error error) {
                        evaluator.evaluateScript("{\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                                + errorToJson(error) + "]," + "\"callback\": "
                                + quoteString(parameters.optString(callback_index1, "-1")) + "}");
                    }
                }
        );
    }

    private static void handleRewardGetActiveCampaigns(final ScriptEvaluator evaluator, final JSONObject dWJsArgs) {
        JSONArray parameters;
        Logger.verbose("MBJSAPITunnel", "RewardCampaign_getActiveCampaigns");

        // The first array contains an array of the parameter values passed to the native method:

        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters from incoming message: " + e.getMessage()));
            return;
        }

        // The second array gives the index of the JS callback passed in:

        final String dWJsFunctions = dWJsArgs.optString("functions");
        int callback_index = -1;
        if (!dWJsFunctions.equals("")) {
            try {
                callback_index = new JSONArray(dWJsFunctions).optInt(0, -1);
            } catch (final JSONException e) {
                Logger.error("MBJSAPITunnel",
                        ("Failed to create array from functions in incoming message: " + e.getMessage()));
                return;
            }
        } else {
            callback_index = parameters.length() - 1;
        }

        // Next, extract each native input parameter one at a time, and
        // then call the corresponding native method:
        final int callback_index1 = callback_index;

        // This call takes no input parameters. If parameterValues is empty and "functions" is
        // absent, the index is -1 and the callback becomes "-1".
        Reward.getActiveCampaigns(
                new Reward.IGetActiveCampaignsCallback() {
                    @Override
                    public final void onComplete(
                            final com.ralnevan.global.android.lang.SimpleAPIStatus status,
                            final com.ralnevan.global.android.lang.Error error,
                            final List<com.ralnevan.us.android.data.RewardCampaign> activeCampaigns) {
                        // Slot order in parameterValues is status, error, campaign list. An empty
                        // or null list is sent as [].
                        evaluator.evaluateScript("{\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                                + errorToJson(error) + ", " + rewardCampaignsToJson(activeCampaigns) + "],"
                                + "\"callback\": " + quoteString(parameters.optString(callback_index1, "-1")) + "}");
                    }
                }
        );
    }

    /**
     * Moves every value stored under a key that starts with the tunnel prefix "__ಠ" to the key without that prefix.
     */
    private static JSONObject sanitizeJsonKeys(final JSONObject json) {
        // The loop walks a snapshot of the key names, so removing and adding keys inside it does
        // not disturb the iteration.
        final JSONArray names = json.names();
        try {
            for (int i = names.length() - 1; i >= 0; i--) {
                final String name = names.getString(i);
                // "__ಠ" is three UTF-16 chars, so substring(3) strips exactly the prefix. If both
                // "__ಠx" and "x" exist, put() overwrites and the prefixed value wins.
                if (name.startsWith("__ಠ")) {
                    final Object value = json.remove(name);
                    json.put(name.substring(3), value);
                }
            }
        } catch (final JSONException e) {
            // On failure the object is still returned, possibly with only some keys renamed.
            Logger.error("MBJSAPITunnel", "Failed to sanitize incoming JSON object.");
        }
        return json;
    }

    private static com.ralnevan.global.android.data.Game parseGame(
            final JSONArray parameters) throws JSONException {
        // Keys are renamed by sanitizeJsonKeys before the model object reads them. The object is
        // always taken from parameter 0.
        final JSONObject gameJson = sanitizeJsonKeys(parameters.getJSONObject(0));
        final com.ralnevan.global.android.data.Game game = new com.ralnevan.global.android.data.Game();
        game.updateWithJsonObjectFromTunnel(gameJson);
        return game;
    }

    private static com.ralnevan.global.android.data.GameLeaderboard parseGameLeaderboard(
            final JSONArray parameters) throws JSONException {
        final JSONObject gameLeaderboardJson = sanitizeJsonKeys(parameters.getJSONObject(0));
        final com.ralnevan.global.android.data.GameLeaderboard gameLeaderboard = new com.ralnevan.global.android.data
                .GameLeaderboard();
        gameLeaderboard.updateWithJsonObjectFromTunnel(gameLeaderboardJson);
        return gameLeaderboard;
    }

    private static com.ralnevan.global.android.bank.ItemData parseItemData(
            final JSONArray parameters) throws JSONException {
        final JSONObject itemDataJson = sanitizeJsonKeys(parameters.getJSONObject(0));
        final com.ralnevan.global.android.bank.ItemData itemData = new com.ralnevan.global.android.bank.ItemData();
        itemData.updateWithJsonObjectFromTunnel(itemDataJson);
        return itemData;
    }

    private static com.ralnevan.global.android.bank.Transaction parseTransaction(
            final JSONArray parameters) throws JSONException {
        final JSONObject transactionJson = sanitizeJsonKeys(parameters.getJSONObject(0));
        final com.ralnevan.global.android.bank.Transaction transaction = new com.ralnevan.global.android.bank.Transaction();
        transaction.updateWithJsonObjectFromTunnel(transactionJson);
        return transaction;
    }

    private static com.ralnevan.global.android.data.User parseUser(
            final JSONArray parameters,
            final int index) throws JSONException {
        // Unlike the other parse helpers, the caller chooses which parameter holds the user.
        final JSONObject userJson = sanitizeJsonKeys(parameters.getJSONObject(index));
        final com.ralnevan.global.android.data.User user = new com.ralnevan.global.android.data.User();
        user.updateWithJsonObjectFromTunnel(userJson);
        return user;
    }

    private static ServerMode parseServerMode(
            final JSONArray parameters) throws Exception {
        final int i;
        try {
            // Integer.class.cast only accepts a value the JSON parser stored as Integer. A
            // fractional number or a wider integer fails here and is reported with its class name.
            i = Integer.class.cast(parameters.get(0));
        } catch (final ClassCastException e) {
            throw new Exception("Expected integer, got " + parameters.get(0).getClass().getCanonicalName());
        }
        final ServerMode[] values;
        values = ServerMode.values();
        // The integer is an ordinal into ServerMode.values(). For example, 0 selects the first
        // declared constant, and anything outside 0..length-1 is rejected.
        if (i < 0 || i >= values.length) {
            throw new Exception("Invalid value, " + i);
        }
        return values[i];
    }

    private static Service.__private.Gravity parseGravity(
            final JSONArray parameters) throws Exception {
        final int i;
        try {
            i = Integer.class.cast(parameters.get(0));
        } catch (final ClassCastException e) {
            throw new Exception("Expected integer, got " + parameters.get(0).getClass().getCanonicalName());
        }
        final Service.__private.Gravity[] values;
        values = Service.__private.Gravity.values();
        // Same ordinal mapping as parseServerMode, against Gravity's declaration order.
        if (i < 0 || i >= values.length) {
            throw new Exception("Invalid value, " + i);
        }
        return values[i];
    }

    private static boolean getBooleanParameter(final JSONArray parameters) throws JSONException {
        // Always reads index 6, whatever the caller's parameter layout.
        return parameters.getBoolean(6);
    }

    private static String getStringParameter(
            final JSONArray parameters,
            final int index) throws JSONException {
        return parameters.getString(index);
    }

    private static List<String> getStringListParameter(
            final JSONArray parameters,
            final int index) throws JSONException {
        final JSONArray stringArray = parameters.getJSONArray(index);
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < stringArray.length(); i++) {
            list.add(stringArray.getString(i));
        }
        return list;
    }

    protected static String cpiProductsToJson(
            final List<com.ralnevan.us.android.data.CPIProduct> cpiProducts) {
        // A null list and an empty list both serialize as [], never as JSON null.
        if (cpiProducts == null || cpiProducts.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.us.android.data.CPIProduct cpiProduct : cpiProducts) {
            // The ternary's type is String, so a null element is appended as the text null and the
            // array keeps its length.
            jsonBuilder.append(cpiProduct == null ? null : cpiProduct.toJsonStringForTunnel());
            jsonBuilder.append(',');
        }
        // Removes the trailing comma after the last element. The early return for an empty list
        // guarantees at least one element, so this never removes the '['. For example, two
        // products give "[p1,p2]".
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String errorToJson(
            final com.ralnevan.global.android.lang.Error error) {
        // Returns Java null rather than "null". Callers concatenate it, which yields the JSON
        // literal null.
        return (error == null) ? null : error.toJsonStringForTunnel();
    }

    protected static String facebookUsersToJson(
            final List<com.ralnevan.global.android.data.FacebookUser> facebookUsers) {
        if (facebookUsers == null || facebookUsers.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.FacebookUser facebookUser : facebookUsers) {
            jsonBuilder.append(facebookUser == null ? null : facebookUser.toJsonStringForTunnel());
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String gameToJson(final com.ralnevan.global.android.data.Game game) {
        return (game == null) ? null : game.toJsonStringForTunnel();
    }

    protected static String gamesToJson(final List<com.ralnevan.global.android.data.Game> games) {
        if (games == null || games.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.Game game : games) {
            // gameToJson maps a null element to null, appended as the text null.
            jsonBuilder.append(gameToJson(game));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String gameLeaderboardToJson(final com.ralnevan.global.android.data.GameLeaderboard leaderboard) {
        return (leaderboard == null) ? null : leaderboard.toJsonStringForTunnel();
    }

    protected static String gameLeaderboardsToJson(final List<com.ralnevan.global.android.data.GameLeaderboard> leaderboards) {
        if (leaderboards == null || leaderboards.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.GameLeaderboard leaderboard : leaderboards) {
            jsonBuilder.append(gameLeaderboardToJson(leaderboard));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String itemDataToJson(final com.ralnevan.global.android.bank.ItemData itemData) {
        return (itemData == null) ? null : itemData.toJsonStringForTunnel();
    }

    protected static String itemDataListToJson(final List<com.ralnevan.global.android.bank.ItemData> itemDataList) {
        if (itemDataList == null || itemDataList.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.bank.ItemData itemData : itemDataList) {
            jsonBuilder.append(itemDataToJson(itemData));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String remoteNotificationResponseToJson(
            final com.ralnevan.global.android.data.RemoteNotificationResponse response) {
        return (response == null) ? null : response.toJsonStringForTunnel();
    }

    protected static String rewardCampaignsToJson(
            final List<com.ralnevan.us.android.data.RewardCampaign> rewardCampaigns) {
        if (rewardCampaigns == null || rewardCampaigns.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.us.android.data.RewardCampaign rewardCampaign : rewardCampaigns) {
            jsonBuilder.append(rewardCampaign == null ? null : rewardCampaign.toJsonStringForTunnel());
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String scoreToJson(final com.ralnevan.global.android.data.Score score) {
        return (score == null) ? null : score.toJsonStringForTunnel();
    }

    protected static String scoresToJson(final List<com.ralnevan.global.android.data.Score> scores) {
        if (scores == null || scores.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.Score score : scores) {
            jsonBuilder.append(scoreToJson(score));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String transactionToJson(final com.ralnevan.global.android.bank.Transaction transaction) {
        return (transaction == null) ? null : transaction.toJsonStringForTunnel();
    }

    protected static String transactionsToJson(final List<com.ralnevan.global.android.bank.Transaction> transactions) {
        if (transactions == null || transactions.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.bank.Transaction transaction : transactions) {
            jsonBuilder.append(transactionToJson(transaction));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String userToJson(final com.ralnevan.global.android.data.User user) {
        return (user == null) ? null : user.toJsonStringForTunnel();
    }

    protected static String usersToJson(final List<com.ralnevan.global.android.data.User> users) {
        if (users == null || users.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.User user : users) {
            jsonBuilder.append(userToJson(user));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * The wire value is the enum ordinal, so reordering or inserting SimpleAPIStatus constants
     * changes what JS receives. The same holds for the other status helpers below.
     */
    protected static String simpleAPIStatusToString(final com.ralnevan.global.android.lang.SimpleAPIStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    protected static String dismissableAPIStatusToString(final com.ralnevan.global.android.lang.DismissableAPIStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    protected static String cancelableAPIStatusToString(final com.ralnevan.global.android.lang.CancelableAPIStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    protected static String facebookLoginStatusToString(final Ralnevan.__private.RalnevanFacebookLoginStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    protected static String facebookGuestUserStatusToString(final Ralnevan.__private.RalnevanFacebookGuestUserStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    protected static String quoteString(final String s) {
        // Produces a JSON string literal, used for callback ids in replies.
        return JSONObject.quote(s);
    }

    protected static String stringListToJson(final List<String> stringList) {
        if (stringList == null || stringList.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final String string : stringList) {
            // JSONObject.quote escapes quotes, backslashes and control characters and adds
            // surrounding double quotes, so each element is a valid JSON string.
            jsonBuilder.append(JSONObject.quote(string));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    protected static String booleanToString(final boolean b) {
        return String.valueOf(b);
    }

    protected static String intToString(final int i) {
        return String.valueOf(i);
    }

    protected static String jsonObjectToString(final JSONObject o) {
        return (o == null) ? null : o.toString();
    }

    /**
     * Maps a JS observer identifier to the Observer handle returned by NotificationCenter, so a
     * later deregister call can find it. It is a plain HashMap, so every access holds its own
     * lock. A second registration under the same identifier replaces the stored handle.
     */
    private static final Map<String, Observer> observerMap = new HashMap<String, Observer>();

    /**
     * Expects parameterValues [notification name, observer identifier]. It subscribes natively and
     * forwards each matching notification to JS under that identifier.
     */
    private static void handleNotificationRegisterObserver(
            final ScriptEvaluator evaluator,
            final JSONObject dWJsArgs) {
        final JSONArray parameters;
        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters for incoming message: " + e.getMessage()));
            return;
        }
        // The length() == 0 test is already covered by length() < 2. Both the notification name
        // and the observer identifier are required.
        if ((parameters.length() == 0) || (parameters.length() < 2)) {
            Logger.error("MBJSAPITunnel", "Notifications registerObserver Invalid number of Parameters");
            return;
        }

        final String shortName;
        final String identifier;
        try {
            shortName = parameters.getString(0);
            identifier = parameters.getString(1);
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            return;
        }

        if (identifier == null) {
            Logger.error("MBJSAPITunnel", "Notification Observer Identifier is null!");
            return;
        }

        Logger.debug("MBJSAPITunnel", "Notification_registerObserver_withMessage " + "shortName=" + shortName + " "
                + "identifier=" + identifier);

        // The created notification is used only to confirm that shortName names a known native
        // notification type before subscribing.
        final Notification notification = Notification.__private.createNotification(shortName);
        if (notification != null) {
            final Observer o = NotificationCenter.__private.getInstance().addObserver(
                    shortName,
                    new NotificationCenter.INotificationCenterCallback() {
                        @Override
                        public final void onNotificationReceived(
                                final Notification notification) {
                            // Each delivery is sent to JS as a Notification.postNotification
                            // message carrying [shortName, identifier, payload]. The identifier
                            // lets JS route the payload to the observer that registered it.
                            final JSONObject json = new JSONObject();
                            try {
                                json.put("interface", "Notification");
                                json.put("method", "postNotification");
                                final JSONArray arr = new JSONArray();
                                arr.put(shortName);
                                arr.put(identifier);
                                arr.put(notification.toJson());
                                json.put("parameterValues", arr);
                                evaluator.evaluateScript(json.toString());
                            } catch (final JSONException e) {
                                Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
                            }
                        }
                    }
            );
            // The observer is added to NotificationCenter before the handle is stored. A
            // notification posted in between is still delivered to JS.
            synchronized (JsApiTunnelHandlers.observerMap) {
                JsApiTunnelHandlers.observerMap.put(identifier, o);
            }
        } else {
            Logger.error("MBJSAPITunnel", "JS Tried to observe a notifiction that doesn't exist in native! "
                    + shortName);
        }
    }

    /**
     * Expects the same [notification name, observer identifier] pair used at registration.
     */
    private static void handleNotificationDeregisterObserver(
            final JSONObject dWJsArgs) {
        final JSONArray parameters;
        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters for incoming message: " + e.getMessage()));
            return;
        }
        if ((parameters.length() == 0) || (parameters.length() < 2)) {
            Logger.error("MBJSAPITunnel", "Notifications deregisterObserver Invalid number of Parameters");
            return;
        }

        final String shortName;
        final String identifier;
        try {
            shortName = parameters.getString(0);
            identifier = parameters.getString(1);
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            return;
        }

        if (identifier == null) {
            Logger.error("MBJSAPITunnel", "Notification Observer Identifier is null!");
            return;
        }

        Logger.debug("MBJSAPITunnel", "Notification_deregisterObserver_withMessage " + "shortName=" + shortName + " "
                + "identifier=" + identifier);

        // As in registration, this only checks that shortName is a known notification type. The
        // removed observer is found by identifier alone.
        final Notification notification = Notification.__private.createNotification(shortName);
        if (notification != null) {
            final Observer o;
            synchronized (JsApiTunnelHandlers.observerMap) {
                // The handle is removed from the map under the lock, and NotificationCenter is
                // then updated outside it.
                o = JsApiTunnelHandlers.observerMap.remove(identifier);
            }
            NotificationCenter.__private.getInstance().removeObserver(o);
        } else {
            Logger.error("MBJSAPITunnel",
                    "JS Tried to stop observing a notifiction that doesn't exist in native! " + shortName);
        }
    }

    /**
     * Expects parameterValues [notification name, payload object] and posts the resulting native
     * notification.
     */
    private static void handleNotificationPost(
            final JSONObject dWJsArgs) {
        final JSONArray parameters;
        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters for incoming message: " + e.getMessage()));
            return;
        }
        // Parameter 0 is the notification name and parameter 1 is its JSON payload.
        if ((parameters.length() == 0) || (parameters.length() < 2)) {
            Logger.error("MBJSAPITunnel", "Notifications post Invalid number of Parameters");
            return;
        }

        String shortName = "";
        try {
            shortName = parameters.getString(0);
        } catch (final JSONException e) {
            // Unlike the observer handlers, a bad name is only logged. Processing continues with
            // the initial empty name.
            Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
        }

        Logger.debug("MBJSAPITunnel", "Notification_post_withMessage: classname=" + shortName);

        final Notification notification = Notification.__private.createNotification(shortName);
        if (notification != null) {
            try {
                // The notification is posted only after initWithJson succeeds. A payload that is
                // not a JSON object stops the post.
                notification.initWithJson(parameters.getJSONObject(1));
                NotificationCenter.__private.getInstance().postNotification(notification);
            } catch (final JSONException e) {
                Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
                return;
            }
        } else {
            Logger.error("MBJSAPITunnel", "JS Tried to post a notifiction that doesn't exist in native! " + shortName);
        }
    }

}
