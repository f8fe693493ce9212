package com.ralnevan.global.android;

import android.app.Activity;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.ww.android.social.Reward;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Defines a handler for each script API */
public final class JsApiTunnelHandlers {

    /**
     * Handles People_getUsersForIds. parameterValues[0] is the list of user ids. The reply carries
     * status, error and the users found.
     */
    private static void getUsersForIds(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "People_getUsersForIds");
        JSONArray parameters;
        try {
            // The value is read as text and parsed again as an array, so it must hold JSON array
            // text. If it is missing or does not parse, the message is dropped and the script
            // never hears back.
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        // The callback index comes from "functions" if given, otherwise it is the last parameter
        int callback;
        // optString yields an empty string when "functions" is absent, so empty here means "not
        // given".
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                // The first entry of "functions" is a position in parameterValues, not the
                // callback id itself. The id is looked up there only when the reply is sent. An
                // empty array or a non-numeric first entry gives -1, which always ends up as the
                // id "-1".
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            // With no "functions", the callback id is taken to be the last parameter. For example,
            // ["u1","u2"] followed by the id "cb3" has length 3, so index 2 is used. An empty
            // parameterValues gives -1 and so the id "-1".
            callback = parameters.length() - 1;
        }
        // This is the copy seen by the anonymous callback below, which can only capture
        // effectively final locals.
        final int callbackFinal = callback;

        List<String> userIds;
        try {
            // This failure logs and returns before any request is made, as with every later
            // parameter in these handlers. No reply with an error status is sent; the script side
            // gets nothing.
            userIds = getStringListParameter(parameters, 0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter userIds from incoming message: " + e.getMessage());
            return;
        }
        // parameters is captured and read again when the request completes. It is assigned exactly
        // once, in the try above, so it stays capturable; assigning it anywhere else would stop
        // this from compiling.
        People.getUsers(userIds, new People.IGetUsersCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<User> users) {
                // The reply is assembled by hand as {"parameterValues": [status, error, users],
                // "callback": "<id>"}. Only the callback id passes through JSONObject.quote, so
                // each helper has to yield a complete value on its own. optString turns a numeric
                // id such as 7 into the quoted text "7", and any index outside the array,
                // including -1, into "-1".
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error)
                 + ", " + usersToJson(users) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    /**
     * Handles People_getFriendsForUser. It reads a user, a page size and an offset, in that order.
     * The reply adds startOffset and totalPossibleResultCount after the users.
     */
    private static void getFriendsForUser(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "People_getFriendsForUser");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            // For this handler the arguments are user, howMany and offset at indexes 0 to 2. The
            // default callback slot is therefore index 3 when the caller appends its id.
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        User user;
        try {
            user = parseUser(parameters, 0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
            return;
        }
        int howMany;
        try {
            // getInt fails on anything it cannot read as a number, and the message is then
            // dropped.
            howMany = parameters.getInt(1);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter howMany from incoming message: " + e.getMessage());
            return;
        }
        int offset;
        try {
            offset = parameters.getInt(2);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter offset from incoming message: " + e.getMessage());
            return;
        }
        // The page size and offset are passed straight through. The callback echoes startOffset
        // and totalPossibleResultCount so the script can ask for the next page.
        People.getFriends(user, howMany, offset, new People.IGetFriendsCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<User> users, int startOffset, int totalPossibleResultCount) {
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error)
                 + ", " + usersToJson(users) + ", " + intToString(startOffset) + ", " + intToString(totalPossibleResultCount) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1"))
                 + "}");
            }                    
        });
    }

    /**
     * Handles People_getFriendsWithGameForUser. Arguments and reply follow exactly the same layout
     * as getFriendsForUser, but the request goes through People.__private.
     */
    private static void getFriendsWithGameForUser(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "People_getFriendsWithGameForUser");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        User user;
        try {
            user = parseUser(parameters, 0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
            return;
        }
        int howMany;
        try {
            howMany = parameters.getInt(1);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter howMany from incoming message: " + e.getMessage());
            return;
        }
        int offset;
        try {
            offset = parameters.getInt(2);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter offset from incoming message: " + e.getMessage());
            return;
        }
        People.__private.getFriendsWithGame(user, howMany, offset, new People.__private.IFriendsPageCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<User> users, int startOffset, int totalPossibleResultCount) {
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error)
                 + ", " + usersToJson(users) + ", " + intToString(startOffset) + ", " + intToString(totalPossibleResultCount) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1"))
                 + "}");
            }                    
        });
    }

    /**
     * Handles People_sendFriendInviteToUserIfPossible. parameterValues[0] is the user id as text.
     * The reply holds only status and error.
     */
    private static void sendFriendInviteToUserIfPossible(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "People_sendFriendInviteToUserIfPossible");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        String userId;
        try {
            userId = parameters.getString(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter userId from incoming message: " + e.getMessage());
            return;
        }
        // The user id is passed as the raw text from index 0; it is not parsed into a User.
        People.__private.sendFriendInviteIfPossible(userId, new People.__private.ISendFriendInviteCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + "]," + "\"callback\": "
                 + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    /**
     * Handles Profanity_checkProfanity. parameterValues[0] is the text to check. The reply appends
     * whether the text is valid.
     */
    private static void checkProfanity(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "Profanity_checkProfanity");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        String text;
        try {
            text = parameters.getString(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter text from incoming message: " + e.getMessage());
            return;
        }
        // The text is passed unchanged. The result flag is only meaningful alongside the status
        // placed before it in the reply.
        Profanity.checkProfanity(text, new Profanity.ICheckProfanityCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    boolean textIsValid) {
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", "
                 + booleanToString(textIsValid) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    /**
     * Handles RemoteNotification_sendToUserId. The arguments are positional: recipientId, message,
     * badge, sound, collapseKey, style, iconUrl, extrasKeys and extrasValues at indexes 0 to 8. So
     * the default callback slot is index 9.
     */
    private static void sendRemoteNotificationToUserId(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "RemoteNotification_sendToUserId");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        String recipientId;
        try {
            recipientId = parameters.getString(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter recipientId from incoming message: "
                    + e.getMessage());
            return;
        }
        String message;
        try {
            message = parameters.getString(1);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter message from incoming message: " + e.getMessage());
            return;
        }
        int badge;
        try {
            // The badge must be readable as an int; a missing badge drops the whole message rather
            // than using a default.
            badge = parameters.getInt(2);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter badge from incoming message: " + e.getMessage());
            return;
        }
        String sound;
        try {
            sound = parameters.getString(3);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter sound from incoming message: " + e.getMessage());
            return;
        }
        String collapseKey;
        try {
            collapseKey = parameters.getString(4);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter collapseKey from incoming message: "
                    + e.getMessage());
            return;
        }
        String style;
        try {
            style = parameters.getString(5);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter style from incoming message: " + e.getMessage());
            return;
        }
        String iconUrl;
        try {
            iconUrl = parameters.getString(6);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
            return;
        }
        List<String> extrasKeys;
        try {
            // Extras arrive as two separate lists, keys at 7 and values at 8. Each is read on its
            // own and passed on as read.
            extrasKeys = getStringListParameter(parameters, 7);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter extrasKeys from incoming message: "
                    + e.getMessage());
            return;
        }
        List<String> extrasValues;
        try {
            extrasValues = getStringListParameter(parameters, 8);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter extrasValues from incoming message: "
                    + e.getMessage());
            return;
        }
        // The argument order here matches the positional order read above; moving a read to
        // another index means changing the script side too.
        RemoteNotification.__private.sendToUserId(recipientId, message, badge, sound, collapseKey, style, iconUrl, extrasKeys,
                extrasValues, new RemoteNotification.__private.ISend2Callback() {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                            RemoteNotificationResponse response) {
                        evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status)
                         + ", " + errorToJson(error) + ", " + remoteNotificationResponseToJson(response) + "]," + "\"callback\": "
                         + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
                    }                    
                });
    }

    /**
     * Handles RemoteNotification_sendToUser. The layout matches sendRemoteNotificationToUserId
     * except that index 0 is parsed as a User rather than an id string.
     */
    private static void sendRemoteNotificationToUser(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "RemoteNotification_sendToUser");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        User recipient;
        try {
            // The failure text below names this parameter "user", not "recipient".
            recipient = parseUser(parameters, 0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: "
                    + e.getMessage());
            return;
        }
        String message;
        try {
            message = parameters.getString(1);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter message from incoming message: " + e.getMessage());
            return;
        }
        int badge;
        try {
            badge = parameters.getInt(2);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter badge from incoming message: " + e.getMessage());
            return;
        }
        String sound;
        try {
            sound = parameters.getString(3);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter sound from incoming message: " + e.getMessage());
            return;
        }
        String collapseKey;
        try {
            collapseKey = parameters.getString(4);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter collapseKey from incoming message: "
                    + e.getMessage());
            return;
        }
        String style;
        try {
            style = parameters.getString(5);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter style from incoming message: " + e.getMessage());
            return;
        }
        String iconUrl;
        try {
            iconUrl = parameters.getString(6);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
            return;
        }
        List<String> extrasKeys;
        try {
            extrasKeys = getStringListParameter(parameters, 7);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter extrasKeys from incoming message: "
                    + e.getMessage());
            return;
        }
        List<String> extrasValues;
        try {
            extrasValues = getStringListParameter(parameters, 8);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter extrasValues from incoming message: "
                    + e.getMessage());
            return;
        }
        // This request takes the parsed User, where the id variant takes plain text. Otherwise the
        // two handlers differ in nothing.
        RemoteNotification.__private.sendToUser(recipient, message, badge, sound, collapseKey, style, iconUrl, extrasKeys,
                extrasValues, new RemoteNotification.__private.ISend2Callback() {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                            RemoteNotificationResponse response) {
                        evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status)
                         + ", " + errorToJson(error) + ", " + remoteNotificationResponseToJson(response) + "]," + "\"callback\": "
                         + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
                    }                    
                });
    }

    /**
     * Handles RemoteNotification_getRemoteNotificationsEnabled. No arguments are read, so without
     * "functions" the callback id is expected at index 0.
     */
    private static void getRemoteNotificationsEnabled(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "RemoteNotification_getRemoteNotificationsEnabled");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    boolean canBeNotified) {
                // The reply appends whether the user can be notified after status and error.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error)
                 + ", " + booleanToString(canBeNotified) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    /**
     * Handles RemoteNotification_setRemoteNotificationsEnabled. parameterValues[0] is the flag to
     * store. The reply holds only status and error.
     */
    private static void setRemoteNotificationsEnabled(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "RemoteNotification_setRemoteNotificationsEnabled");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        boolean enabled;
        try {
            // getBoolean fails on anything it cannot read as a boolean, and the message is then
            // dropped without a reply.
            enabled = parameters.getBoolean(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter enabled from incoming message: " + e.getMessage());
            return;
        }
        // The flag is sent as read. The callback reports only whether the change was accepted, not
        // the new value.
        RemoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                 + errorToJson(error) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    /**
     * Handles Reward_redeemRewardCode. parameterValues[0] is the code.
     */
    private static void redeemRewardCode(final ScriptEvaluator evaluator, final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "Reward_redeemRewardCode");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        String code;
        try {
            code = parameters.getString(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter code from incoming message: " + e.getMessage());
            return;
        }
        // The code is passed as read from index 0.
        Reward.redeemRewardCode(code, new Reward.IRedeemRewardCodeCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    User inviter, int redemptions, String payload) {
                // After status and error, the reply carries the inviter as a user, the redemption
                // count and the payload. The payload goes through quoteString because it is free
                // text rather than a prepared fragment.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                 + errorToJson(error) + ", " + userToJson(inviter) + ", " + intToString(redemptions) + ", " + quoteString(payload)
                 + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    /**
     * Handles SocialService_openFriendPicker. This is the only handler here that needs the host
     * Activity, because the picker is opened on it.
     */
    private static void openFriendPicker(final ScriptEvaluator evaluator, final Activity nativeActivity,
            final JSONObject json) {
        Logger.verbose("MBJSAPITunnel", "SocialService_openFriendPicker");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        int maxFriendsToSelect;
        try {
            // maxFriendsToSelect is passed as read; no range is enforced here.
            maxFriendsToSelect = parameters.getInt(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter maxFriendsToSelect from incoming message: "
                    + e.getMessage());
            return;
        }
        // The picker reports a DismissableAPIStatus, so its status is converted with its own
        // helper rather than simpleAPIStatusToString. Picked and invited friends come back as two
        // separate lists, in that order.
        Service.openFriendPicker(nativeActivity, maxFriendsToSelect, new Service.IOpenFriendPickerCallback() {
            @Override
            public final void onComplete(DismissableAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<User> pickedFriends, List<User> invitedFriends) {
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + dismissableAPIStatusToString(status) + ", "
                 + errorToJson(error) + ", " + usersToJson(pickedFriends) + ", " + usersToJson(invitedFriends) + "]," + "\"callback\": "
                 + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }
}
