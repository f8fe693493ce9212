package com.ralnevan.global.android;

import android.app.Activity;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.webview.WebViewArchDelegate;
import com.ralnevan.ww.android.social.ui.USUserSettings;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles JS API tunnel messages by forwarding them to the native social, user settings and
 * web UI services, and reports callback results back to the script side.
 */
public final class JsApiTunnelHandlers {

    private static final String MBJSApiTunnelTag = "MBJSAPITunnel";

    /**
     * Opens the player inviter and replies with [status, error] to the script callback. No
     * argument is read from parameterValues; the array is used only to look up the callback id.
     */
    private static void handleOpenPlayerInviter(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_openPlayerInviter");
        final JSONArray parameterValues;
        try {
            // parameterValues arrives as text and is parsed into an array here. A missing key or
            // text that is not an array stops the handler with only a log entry, and the script
            // gets no reply.
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        // The callback id is at the first index listed in "functions", or else the last parameter
        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                // An empty function list or a non-numeric first entry leaves the index at -1,
                // which later resolves to the callback id "-1". Text that cannot be parsed as an
                // array stops the handler, which is stricter than leaving the key out.
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            // With no function list, the last parameter is taken as the callback id. For example,
            // [10, 20, "cb3"] gives index 2 and the id "cb3". An empty array gives -1.
            callbackIndex = parameterCount - 1;
        }
        // The index is copied to a final variable so the anonymous callback can capture it. The id
        // itself is read from parameterValues only when the result arrives.
        final int finalCallbackIndex = callbackIndex;

        com.ralnevan.ww.android.social.Service.openPlayerInviter(activity,
            new com.ralnevan.ww.android.social.Service.IOpenPlayerInviterCallback() {
                @Override
                public final void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    // The reply is built as JSON text of the form {"parameterValues": [status,
                    // error], "callback": "<id>"}. The script side reads the entries by position,
                    // so their order must not change. JSONObject.quote escapes the id so quotes or
                    // backslashes in it stay inside the string literal. optString returns "-1"
                    // when the index is out of range, including -1.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.cancelableAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * Runs the login flow and replies with [status, error]. It uses the same callback id rule as
     * handleOpenPlayerInviter, and reads no other argument.
     */
    private static void handleExecuteLogin(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_executeLogin");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        Service.executeLogin(activity,
            new Service.IExecuteLoginCallback() {
                @Override
                public final void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.cancelableAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * Index 0 holds the keys list and index 1 the values list. If no function list is sent, a
     * three-entry array puts the callback id at index 2.
     */
    private static void handleExecuteLoginWithParams(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_executeLoginWithParams");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            // The callback index is resolved before the arguments are parsed. The parsing below
            // can therefore return early, and in that case the script gets no reply.
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        List<String> keys;
        try {
            // Any failure reading either list stops the call, so executeLoginWithLists is never
            // called with only one of the two lists.
            keys = getStringListParameter(parameterValues, 0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter keys from incoming message: " + e.getMessage());
            return;
        }
        List<String> values;
        try {
            values = getStringListParameter(parameterValues, 1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter values from incoming message: " + e.getMessage());
            return;
        }

        Service.__private.executeLoginWithLists(activity, keys, values,
            new Service.__private.IExecuteLoginWithParamsCallback() {
                @Override
                public final void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.cancelableAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * Logout reports a SimpleAPIStatus, so the status goes through simpleAPIStatusToString and not
     * the cancelable form. The reply shape is otherwise the same.
     */
    private static void handleExecuteLogout(final ScriptEvaluator scriptEvaluator,
            JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_executeLogout");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        Service.executeLogout(
            new Service.IExecuteLogoutCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.simpleAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * This is fire-and-forget: no callback id is resolved and nothing is sent back to the script.
     * The user is built by parseUser from index 0.
     */
    private static void handleOpenUserProfile(Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_openUserProfile");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        User user;
        try {
            user = parseUser(parameterValues, 0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter user from incoming message: " + e.getMessage());
            return;
        }

        Service.openUserProfile(activity,
            user);
    }

    /**
     * Gravity is parsed from the whole parameter array and the theme is read from index 1. A
     * failure in either stops the call before anything is shown. No reply is sent back to the
     * script.
     */
    private static void handleShowCommunityButton(Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_showCommunityButton");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        Service.__private.Gravity gravity;
        try {
            gravity = parseGravity(parameterValues);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter gravity from incoming message: " + e.getMessage());
            return;
        }
        String theme;
        try {
            theme = parameterValues.getString(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter theme from incoming message: " + e.getMessage());
            return;
        }

        Service.__private.showBalanceButtonAt(activity,
            gravity,
            theme);
    }

    /**
     * The display text is taken from index 0. No reply is sent back to the script.
     */
    private static void handleShowToast(JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_showToast");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        String displayText;
        try {
            displayText = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter displayText from incoming message: " + e.getMessage());
            return;
        }

        Service.__private.configure(displayText);
    }

    /**
     * Opens the bank dialog and replies with [status, error] using the simple status form. No
     * argument besides the callback id is read.
     */
    private static void handleOpenBankDialog(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_openBankDialog");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        Service.openBankDialog(activity,
            new Service.IOpenBankDialogCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.simpleAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * Entries 0 to 3 are x, y, width and height. If no function list is sent, a five-entry array
     * puts the callback id at index 4.
     */
    private static void handleShowBalanceButton(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_showBalanceButton");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        int x;
        try {
            // Each coordinate is read with getInt. A missing or non-numeric entry stops the
            // handler before the button is requested, and the script gets no reply.
            x = parameterValues.getInt(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter x from incoming message: " + e.getMessage());
            return;
        }
        int y;
        try {
            y = parameterValues.getInt(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter y from incoming message: " + e.getMessage());
            return;
        }
        int width;
        try {
            width = parameterValues.getInt(2);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter width from incoming message: " + e.getMessage());
            return;
        }
        int height;
        try {
            height = parameterValues.getInt(3);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter height from incoming message: " + e.getMessage());
            return;
        }

        Service.__private.showBalanceButton(activity,
            x,
            y,
            width,
            height,
            new Service.__private.IShowBalanceButtonCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.simpleAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * imageHeight is read from index 0. The reply has six entries instead of the usual two.
     */
    private static void handleGetCurrentBalanceDetails(final ScriptEvaluator scriptEvaluator,
            JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_getCurrentBalanceDetails");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        int imageHeight;
        try {
            imageHeight = parameterValues.getInt(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter imageHeight from incoming message: " + e.getMessage());
            return;
        }

        Service.getCurrentBalanceDetails(imageHeight,
            new Service.IGetCurrentBalanceDetailsCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, int imageWidth,
                    String currencyName, String currencyIconUrl, String balanceImageUrl) {
                    // The reply order is status, error, imageWidth, currencyName, currencyIconUrl,
                    // balanceImageUrl. The script reads these by position.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.simpleAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + ", " + JsApiTunnelHandlers.intToString(imageWidth)
                            + ", " + JsApiTunnelHandlers.quoteString(currencyName)
                            + ", " + JsApiTunnelHandlers.quoteString(currencyIconUrl)
                            + ", " + JsApiTunnelHandlers.quoteString(balanceImageUrl)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * The reply here has no status entry. Its order is error, a flag, then imageUrl, which differs
     * from the social handlers.
     */
    private static void handlePresentProfileImagePicker(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "UserSettings_presentProfileImagePicker");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        USUserSettings.showAvatarPicker(activity,
            new USUserSettings.AvatarCallback() {
                @Override
                public final void onResult(com.ralnevan.global.android.lang.Error error, String imageUrl) {
                    // The second entry is always false in this handler.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.errorToJson(error)
                            + ", " + JsApiTunnelHandlers.booleanToString(false)
                            + ", " + JsApiTunnelHandlers.quoteString(imageUrl)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * Entries 0 to 2 are firstName, lastName and aboutMe, and all three must be present. The reply
     * is [error, user].
     */
    private static void handleSaveAccountProfile(final ScriptEvaluator scriptEvaluator,
            JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "UserSettings_saveAccountProfile");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        // The three fields are read in order, and the first one that fails stops the call. The
        // profile is saved only when all three fields are read.
        String firstName;
        try {
            firstName = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter firstName from incoming message: " + e.getMessage());
            return;
        }
        String lastName;
        try {
            lastName = parameterValues.getString(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter lastName from incoming message: " + e.getMessage());
            return;
        }
        String aboutMe;
        try {
            aboutMe = parameterValues.getString(2);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter aboutMe from incoming message: " + e.getMessage());
            return;
        }

        USUserSettings.saveAccountProfile(firstName,
            lastName,
            aboutMe,
            new USUserSettings.ISaveAccountProfileCallback() {
                @Override
                public final void onComplete(com.ralnevan.global.android.lang.Error error, User user) {
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.errorToJson(error)
                            + ", " + JsApiTunnelHandlers.userToJson(user)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * Entries 0 to 2 are email, password and allowMailOptIn. Index 3 must also be a boolean. If no
     * function list is sent, a five-entry array puts the callback id at index 4.
     */
    private static void handleSaveAccountSettings(final ScriptEvaluator scriptEvaluator,
            JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "UserSettings_saveAccountSettings");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        String email;
        try {
            email = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter email from incoming message: " + e.getMessage());
            return;
        }
        String password;
        try {
            password = parameterValues.getString(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter password from incoming message: " + e.getMessage());
            return;
        }
        boolean allowMailOptIn;
        try {
            // getBoolean fails on a missing or non-boolean entry, and that stops the save with no
            // reply to the script.
            allowMailOptIn = parameterValues.getBoolean(2);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter allowMailOptIn from incoming message: " + e.getMessage());
            return;
        }
        // Validated only; the value is not passed on
        try {
            // A missing or non-boolean entry here still stops the whole save, even though the
            // value is never forwarded.
            parameterValues.getBoolean(3);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter isFacebookConnectEnabled from incoming message: " + e.getMessage());
            return;
        }

        USUserSettings.saveAccountSettings(email,
            password,
            allowMailOptIn,
            new USUserSettings.ISaveAccountSettingsCallback() {
                @Override
                public final void onComplete(com.ralnevan.global.android.lang.Error error, User user) {
                    // The reply is [error, user], in the same shape as handleSaveAccountProfile.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.errorToJson(error)
                            + ", " + JsApiTunnelHandlers.userToJson(user)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    /**
     * The experience name is read from index 0 and its options from index 1. The options must be a
     * JSON object, or the call stops. No reply is sent back to the script.
     */
    private static void handlePresentExperienceWithOptions(Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "JSUIWindow_presentExperienceWithOptions");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        String experienceName;
        try {
            experienceName = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter experienceName from incoming message: " + e.getMessage());
            return;
        }
        JSONObject experienceOptions;
        try {
            experienceOptions = parameterValues.getJSONObject(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter experienceOptions from incoming message: " + e.getMessage());
            return;
        }

        WebViewArchDelegate.presentExperience(activity,
            experienceName,
            experienceOptions);
    }

    /**
     * Entries 0 to 3 are experienceName, experienceOptions, tabName and tabOptions. Both option
     * entries must be JSON objects. No reply is sent back to the script.
     */
    private static void handlePresentExperienceWithTabAndOptions(Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "JSUIWindow_presentExperienceWithTabAndOptions");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        String experienceName;
        try {
            experienceName = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter experienceName from incoming message: " + e.getMessage());
            return;
        }
        JSONObject experienceOptions;
        try {
            experienceOptions = parameterValues.getJSONObject(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter experienceOptions from incoming message: " + e.getMessage());
            return;
        }
        String tabName;
        try {
            tabName = parameterValues.getString(2);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter tabName from incoming message: " + e.getMessage());
            return;
        }
        JSONObject tabOptions;
        try {
            tabOptions = parameterValues.getJSONObject(3);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter tabOptions from incoming message: " + e.getMessage());
            return;
        }

        WebViewArchDelegate.presentExperienceWithTab(activity,
            experienceName,
            experienceOptions,
            tabName,
            tabOptions);
    }

    /**
     * The tab name is read from index 0 and its options from index 1, which must be a JSON object.
     * No reply is sent back to the script.
     */
    private static void handlePresentTabWithOptions(Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "JSUIWindow_presentTabWithOptions");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        String tabName;
        try {
            tabName = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter tabName from incoming message: " + e.getMessage());
            return;
        }
        JSONObject tabOptions;
        try {
            tabOptions = parameterValues.getJSONObject(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter tabOptions from incoming message: " + e.getMessage());
            return;
        }

        WebViewArchDelegate.presentTab(activity,
            tabName,
            tabOptions);
    }

    /**
     * The list at index 0 is handed to dismissWindow. If that list cannot be read, the window is
     * not dismissed. No reply is sent back to the script.
     */
    private static void handleDismissAndReturnArrayToNative(JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "JSUIWindow_dismissAndReturnArrayToNative");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        List<String> arr;
        try {
            arr = getStringListParameter(parameterValues, 0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter arr from incoming message: " + e.getMessage());
            return;
        }

        WebViewArchDelegate.dismissWindow(arr);
    }

}
