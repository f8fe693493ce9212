package com.ralnevan.global.android;

import android.app.Activity;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Blacklist;
import com.ralnevan.global.android.social.common.FacebookSessionRalnevanInterface;
import com.ralnevan.global.android.social.common.People;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a list of JS API tunnel handlers. JS API tunnel handlers invoke native Java
 * code based on incoming tunnel calls to native handlers.
 *
 */
public final class JsApiTunnelHandlers {

    // BankPurchase Tunnel handlers
    
    private static void handleBankPurchaseGetTransaction(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        Logger.verbose("MBJSAPITunnel", "BankPurchase_getTransaction");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        // The callback id is an index into parameterValues, not a callback name. The name is read
        // from that slot only when the result is sent back.
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            // With no functions list, the callback is taken to be the last parameter. With
            // parameterValues ["tx42", "cb7"] the index is 1 and the reply goes to "cb7".
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                // The first entry of the functions array gives the parameter slot that holds the
                // callback. A missing or non-numeric entry gives -1, and the reply then goes to
                // the callback name "-1".
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        // Copied into a final local so the anonymous callback below can capture it.
        final int callbackId = tempCallbackId;
        
        String transactionId;
        final com.ralnevan.global.android.bank.Purchase.__private.IGetTransactionCallback callback;
        
        // Each parameter is read in its own try block so the log names the one that failed. Any
        // failure returns before the native call, so the script side never gets a reply for that
        // request.
        try {
            transactionId = parameterValues.getString(0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter transactionId from incoming message: " + exception.getMessage());
            return;
        }
        
        callback = new com.ralnevan.global.android.bank.Purchase.__private.IGetTransactionCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final Transaction transaction) 
            {
                // The reply is a JSON object whose parameterValues follow this method's own
                // argument order: status, error, then the transaction. JSONObject.quote escapes
                // the callback name into a valid JSON string. If callbackId is out of range, the
                // name sent is "-1".
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + transactionToJson(transaction) + "]," + 
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }        
        };
        
        // The reply is sent from the callback above, not from this method.
        com.ralnevan.global.android.bank.Purchase.__private.getTransaction(transactionId, callback);
    }
    
    private static void handleBankPurchaseGetUnfinishedItemTransactions(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Takes no arguments, so with no functions list the callback is the only parameter, at
        // index 0 (length 1 minus 1). An empty parameterValues gives index -1 and a reply to "-1".
        Logger.verbose("MBJSAPITunnel", "BankPurchase_getUnfinishedItemTransactions");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final com.ralnevan.global.android.bank.Purchase.__private.IGetUnfinishedItemTransactionsCallback callback;
        
        callback = new com.ralnevan.global.android.bank.Purchase.__private.IGetUnfinishedItemTransactionsCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final List<Transaction> unfinishedItemTransactions)
            {        
                // The transaction list is the third reply value, after status and error.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + transactionsToJson(unfinishedItemTransactions) + "]," + 
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        com.ralnevan.global.android.bank.Purchase.__private.getUnfinishedItemTransactions(callback);
    }
    
    
    // Blacklist Tunnel handlers
    
    private static void handleBlacklistFetchBlacklistOfUser(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Expects user, howMany and startOffset at indices 0, 1 and 2, so with no functions list
        // the callback sits at index 3.
        Logger.verbose("MBJSAPITunnel", "Blacklist_fetchBlacklistOfUser");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        User user;
        int howMany;
        int startOffset;
        final Blacklist.__private.ICheckBlacklist2Callback callback;
        
        try {
            // parseUser reads the user from index 0 of the same array the other parameters come
            // from.
            user = parseUser(parameterValues, 0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + exception.getMessage());
            return;
        }
        try {
            // howMany and startOffset must read as ints; any other value stops the handler before
            // the native call.
            howMany = parameterValues.getInt(1);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter howMany from incoming message: " + exception.getMessage());
            return;
        }
        try {
            startOffset = parameterValues.getInt(2);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter startOffset from incoming message: " + exception.getMessage());
            return;
        }
        
        callback = new Blacklist.__private.ICheckBlacklist2Callback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final List<User> users, final int nextStartOffset, final int count) 
            {
                // nextStartOffset and count follow the user list as the fourth and fifth reply
                // values, both written as plain numbers.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + usersToJson(users) + ", " + intToString(nextStartOffset) + ", " + intToString(count) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        Blacklist.__private.fetchBlacklistOfUser(user, howMany, startOffset, callback);
    }
    
    private static void handleBlacklistCheckBlacklistOfUserForUser(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Index 0 is the user and index 1 the target user, as the log messages name them. With no
        // functions list the callback is at index 2.
        Logger.verbose("MBJSAPITunnel", "Blacklist_checkBlacklistOfUserForUser");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        User user1;
        User user2;
        final Blacklist.__private.IIsBlockedUserCallback callback;
        
        try {
            user1 = parseUser(parameterValues, 0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + exception.getMessage());
            return;
        }
        try {
            // The second user is parsed from index 1; a failure here is logged under the name
            // targetUser.
            user2 = parseUser(parameterValues, 1);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter targetUser from incoming message: " + exception.getMessage());
            return;
        }
        
        callback = new Blacklist.__private.IIsBlockedUserCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final boolean inBlacklist)
            {
                // The reply carries only status, error and the boolean result.
                evaluator.evaluateScript("{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + booleanToString(inBlacklist) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                 );
            }
        };
        
        Blacklist.__private.checkBlacklistOfUserForUser(user1, user2, callback);
    }
    
    // FacebookInterface Tunnel Handlers
    
    private static void handleFacebookIsSessionValid(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // This callback reports no error, so the reply has two values, not three. The boolean sits
        // at position 1, where the other handlers put the error.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_isSessionValid");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        final FacebookSessionRalnevanInterface.IsSessionValidCallback callback;
        // The callback takes no arguments of its own, so with no functions list it is the only
        // parameter, at index 0.
        callback = new FacebookSessionRalnevanInterface.IsSessionValidCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, boolean isValid) {
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + booleanToString(isValid) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        FacebookSessionRalnevanInterface.isSessionValid(callback);
    }
    
    private static void handleFacebookLoginToFacebook(final ScriptEvaluator evaluator, final Activity activity, final JSONObject tunnelPayload) {
        // The activity is passed straight to the login call. The reply pairs a cancelable status
        // with an error and has no result value.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_loginToFacebook");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        final FacebookSessionRalnevanInterface.LoginCallback callback;
        callback = new FacebookSessionRalnevanInterface.LoginCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // Uses cancelableAPIStatusToString because this callback delivers a
                // CancelableAPIStatus, not the SimpleAPIStatus used by most other handlers.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + cancelableAPIStatusToString(status) + ", " + errorToJson(error) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        FacebookSessionRalnevanInterface.loginToFacebook(activity, callback);
    }
    
    private static void handleFacebookShowShareDialog(final ScriptEvaluator evaluator, final Activity activity, final JSONObject tunnelPayload) {
        // Takes no arguments of its own; only the callback slot is read from parameterValues. The
        // reply has the same two-value shape as the login reply.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_showShareDialog");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        final FacebookSessionRalnevanInterface.ShareDialogCallback callback;
        callback = new FacebookSessionRalnevanInterface.ShareDialogCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + cancelableAPIStatusToString(status) + ", " + errorToJson(error) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        FacebookSessionRalnevanInterface.showShareDialog(activity, callback);
    }
    
    private static void handleFacebookShowInviteDialog(final ScriptEvaluator evaluator, final Activity activity, final JSONObject tunnelPayload) {
        // userId at index 0 is passed to the invite dialog along with the activity. With no
        // functions list the callback is at index 1.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_showInviteDialog");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        String userId;
        try {
            userId = parameterValues.getString(0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter userId from incoming message: " + exception.getMessage());
            return;
        }
        
        final FacebookSessionRalnevanInterface.InviteDialogCallback callback;
        callback = new FacebookSessionRalnevanInterface.InviteDialogCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // Like login and share, the reply holds only a cancelable status and an error.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + cancelableAPIStatusToString(status) + ", " + errorToJson(error) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        FacebookSessionRalnevanInterface.showInviteDialog(activity, userId, callback);
    }
    
    private static void handleFacebookGetFriends(final ScriptEvaluator evaluator, final Activity activity, final JSONObject tunnelPayload) {
        // howMany at index 0 and offset at index 1 must both read as ints. With no functions list
        // the callback is at index 2.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_getFriends");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        int howMany;
        int offset;
        try {
            howMany = parameterValues.getInt(0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter howMany from incoming message: " + exception.getMessage());
            return;
        }
        try {
            offset = parameterValues.getInt(1);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter offset from incoming message: " + exception.getMessage());
            return;
        }
        
        final FacebookSessionRalnevanInterface.GetFriendsCallback callback;
        callback = new FacebookSessionRalnevanInterface.GetFriendsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<FacebookUser> friends) {
                // Friends are serialized with facebookUsersToJson, not usersToJson, because the
                // list holds FacebookUser values.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + facebookUsersToJson(friends) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        // The activity, the page size and the offset go to the native call in the order they were
        // read.
        FacebookSessionRalnevanInterface.getFriends(activity, howMany, offset, callback);
    }
    
    // Ralnevan Tunnel Handlers
    
    private static void handleRalnevanInitialize(final Activity activity, final JSONObject tunnelPayload) {
        // This handler reads no callback and sends no reply, so the script side gets no
        // confirmation either way. Because no functions list is read, all five parameters are
        // positional.
        Logger.verbose("MBJSAPITunnel", "Ralnevan_initializeRalnevanWithStandardParameters");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        ServerMode serverEnvironment;
        String appId;
        String appVersion;
        String consumerKey;
        String consumerSecret;
        
        try {
            // parseServerMode receives the whole array. The remaining parameters are read from
            // index 1 onward, each in its own try block.
            serverEnvironment = parseServerMode(parameterValues);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter serverEnvironment from incoming message: " + exception.getMessage());
            return; 
        }
        try {
            // appId, appVersion, consumerKey and consumerSecret must be at indices 1 to 4 in that
            // order; the values are read by position only.
            appId = parameterValues.getString(1);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter appId from incoming message: " + exception.getMessage());
            return;
        }
        try {
            appVersion = parameterValues.getString(2);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter appVersion from incoming message: " + exception.getMessage());
            return;
        }
        try {
            consumerKey = parameterValues.getString(3);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter consumerKey from incoming message: " + exception.getMessage());
            return;
        }
        try {
            consumerSecret = parameterValues.getString(4);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter consumerSecret from incoming message: " + exception.getMessage());
            return;
        }
        
        // Reached only when all five parameters were read, so a single bad value means initialize2
        // is never called.
        Ralnevan.__private.initialize2(activity, serverEnvironment, appId, appVersion, consumerKey, consumerSecret);
    }
    
    private static void handleRalnevanAttemptToReestablishSession(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Takes no arguments. The reply reports whether a session was established, after status
        // and error.
        Logger.verbose("MBJSAPITunnel", "Ralnevan_attemptToReestablishSession");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final com.ralnevan.global.android.Ralnevan.__private.IAttemptToReestablishSessionCallback callback;
        
        callback = new com.ralnevan.global.android.Ralnevan.__private.IAttemptToReestablishSessionCallback()
        {
            @Override
            public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final boolean sessionEstablished)
            {
                // The boolean is written through booleanToString so the reply holds a JSON
                // literal, not a quoted string.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + booleanToString(sessionEstablished) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }        
        };
        
        com.ralnevan.global.android.Ralnevan.__private.attemptToReestablishSession(callback);
    }
    
    private static void handleRalnevanGetVendorId(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Takes no arguments. The vendor id comes back as the third reply value.
        Logger.verbose("MBJSAPITunnel", "Ralnevan_getRalnevanVendorId");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final Ralnevan.__private.IGetRalnevanVendorIdCallback callback;
        
        callback = new Ralnevan.__private.IGetRalnevanVendorIdCallback()
        {
            @Override
            public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final String vendorId)
            {
                // The vendor id is passed through quoteString so it is sent as a JSON string
                // value.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + quoteString(vendorId) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }        
        };
        
        // Calls the getRalnevanVendorId2 variant, whose callback carries status, error and the id.
        Ralnevan.__private.getRalnevanVendorId2(callback);
    }
    
    private static void handleRalnevanGetSdkVersion(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Takes no arguments. The SDK version comes back as the third reply value, in the same
        // shape as the vendor id reply.
        Logger.verbose("MBJSAPITunnel", "Ralnevan_getSDKVersion");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final Ralnevan.__private.IGetSDKVersionCallback callback;
        
        callback = new Ralnevan.__private.IGetSDKVersionCallback()
        {
            @Override
            public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final String sdkVersion)
            {
                // quoteString makes the version string a JSON string in the reply.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + quoteString(sdkVersion) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }        
        };
        
        Ralnevan.__private.getSDKVersion2(callback);
    }
    
    // People Tunnel Handlers
    
    private static void handlePeopleGetCurrentUser(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Takes no arguments, so with no functions list the callback is at index 0.
        Logger.verbose("MBJSAPITunnel", "People_getCurrentUser");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final People.IGetCurrentUserCallback callback;
        
        callback = new People.IGetCurrentUserCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final User user)
            {
                // The user is the third reply value, written by userToJson, the same serializer
                // used for getUserForId.
                evaluator.evaluateScript("{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + userToJson(user) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                 );
            }        
        };
        
        People.getCurrentUser(callback);
        
    }
    
    private static void handlePeopleGetUserForId(final ScriptEvaluator evaluator, final JSONObject tunnelPayload){
        // userId at index 0 is passed to People.getUser. With no functions list the callback is at
        // index 1.
        Logger.verbose("MBJSAPITunnel", "People_getUserForId");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        String userId;
        try {
            userId = parameterValues.getString(0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter userId from incoming message: " + exception.getMessage());
            return;
        }
        
        final People.IGetUserCallback callback;
        callback = new People.IGetUserCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final User user)
            {
                // The reply has the same shape as the current-user reply: status, error, user.
                evaluator.evaluateScript("{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + userToJson(user) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                 );
            }
        };
        
        People.getUser(userId, callback);
    }
}
