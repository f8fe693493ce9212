package com.ralnevan.global.android;

import android.app.Activity;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSessionRalnevanInterface;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges script calls to the native Ralnevan auth and bank APIs. Each handler reads its arguments
 * by position from the message's "parameterValues" array, calls the native API, and replies to the
 * script through ScriptEvaluator with the results in a fixed order.
 */
public final class JsApiTunnelHandlers {

    /**
     * Handles a call that links the current user to a Facebook account. Expected parameters are
     * facebookId, firstName and lastName at indexes 0, 1 and 2, then the callback id. If any step
     * before the native call fails, only a log line is written and the script gets no reply.
     */
    private static void linkFacebookAccount(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "Auth_linkCurrentUserToCurrentFacebookAccount");

        JSONArray parameterValuesJSON = null;
        try {
            // "parameterValues" holds the array as JSON text, not as a nested array, so it is
            // parsed a second time here.
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        // When a functions array is sent, its first entry is the index in parameterValues that
        // holds the callback id. Otherwise the last parameter is taken as the callback.
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                // A missing or non-numeric first entry gives -1, and a later optString(-1, "-1")
                // then gives "-1" as the callback id.
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            // With ["fb1","first","last","cb7"] this gives 3, so the reply goes to "cb7". With an
            // empty array it gives -1, and the reply is sent with callback "-1".
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        java.lang.String facebookId;
        try {
            // Each argument is read in its own try so the log names the one that failed. A bad
            // argument ends the call before the native API is reached.
            facebookId = parameterValuesJSON.getString(0);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter facebookId from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String firstName;
        try {
            firstName = parameterValuesJSON.getString(1);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter firstName from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String lastName;
        try {
            lastName = parameterValuesJSON.getString(2);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter lastName from incoming message: " + jsonException.getMessage());
            return;
        }

        // Java only lets the anonymous callback capture values that are effectively final. The
        // callback id is looked up only when the reply is built.
        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;

        FacebookSessionRalnevanInterface.linkCurrentUserToCurrentFacebookAccount(facebookId, firstName, lastName, new com.ralnevan.global.android.social.common.FacebookSessionRalnevanInterface.ILinkAccountCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // The reply has the form {"parameterValues": [status, error], "callback": "<id>"}.
                // The script side matches results by position, so the order must not change.
                // JSONObject.quote escapes the id into a valid string literal.
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
            }
        });
    }

    /**
     * Handles creating a debit transaction for an item. Quantity comes from index 1 and comment
     * from index 2. The item is parsed from the whole parameter array. The reply carries status,
     * error and transaction, in that order.
     */
    private static void debitCreateTransactionForItem(final ScriptEvaluator evaluator, final Activity activity, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_createTransactionForItem");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.ItemData itemToPurchase;
        try {
            // parseItemData receives the whole array rather than one element, so it chooses which
            // entries to read.
            itemToPurchase = parseItemData(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter itemToPurchase from incoming message: " + jsonException.getMessage());
            return;
        }
        int quantity;
        try {
            // A missing or non-numeric value at index 1 ends the call with no reply to the script.
            quantity = parameterValuesJSON.getInt(1);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter quantity from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String comment;
        try {
            comment = parameterValuesJSON.getString(2);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter comment from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// The Activity is passed through because this native call needs it, unlike
		// closeTransaction and getTransaction.
		Debit.createTransactionForItem(activity, itemToPurchase, quantity, comment, new Debit.ICreateTransactionForItemCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction) {
                // Create and continue reply with a CancelableAPIStatus, so
                // cancelableAPIStatusToString is used here. Close, cancel and get use
                // simpleAPIStatusToString.
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        cancelableAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles closing a debit transaction. The transaction is parsed from the parameter array. The
     * reply carries status, error and the transaction returned by the native call.
     */
    private static void debitCloseTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_closeTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            // If parsing fails, the call ends here and the script gets no reply.
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;

		Debit.closeTransaction(transaction, new Debit.ICloseTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
		});        
    }

    /**
     * Handles continuing a debit transaction, which needs the Activity. The status in the reply is
     * cancelable, so the script has to handle a cancel outcome as well as success and error.
     */
    private static void debitContinueTransaction(final ScriptEvaluator evaluator, final Activity activity, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_continueTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		Debit.continueTransaction(activity, transaction, new Debit.IContinueTransactionCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        cancelableAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles cancelling a debit transaction. It is the same as the close handler apart from the
     * native call, and replies with a simple status, the error and the transaction.
     */
    private static void debitCancelTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_cancelTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;

		Debit.cancelTransaction(transaction, new Debit.ICancelTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
		});        
    }

    /**
     * Handles looking up a debit transaction by id. The id is read from index 0, and the callback
     * id defaults to the last parameter, so a typical call is ["tx1", "cb2"].
     */
    private static void debitGetTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_getTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        java.lang.String transactionId;
        try {
            transactionId = parameterValuesJSON.getString(0);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transactionId from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		Debit.getTransaction(transactionId, new Debit.IGetTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles the balance query. It takes no arguments, so in the default case the callback id is
     * the only parameter, at index 0.
     */
    private static void debitGetBalance(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_getBalance");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// Debit.__private is called here rather than a public Debit method.
		Debit.__private.getBalance(new com.ralnevan.global.android.bank.Debit.__private.IGetBalanceCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, int balance, String currency, String formattedBalance) {
                // Five values go back in this order: status, error, balance as a number, currency,
                // then the formatted balance. The two strings go through quoteString so the script
                // receives them as string literals.
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            intToString(balance) + ", " +
			            quoteString(currency) + ", " +
			            quoteString(formattedBalance) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles looking up one inventory item by the id at index 0. The reply carries status, error
     * and the item data.
     */
    private static void inventoryGetItemForId(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankInventory_getItemForId");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        java.lang.String itemId;
        try {
            itemId = parameterValuesJSON.getString(0);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter itemId from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		Inventory.getItemForId(itemId, new Inventory.IGetItemForIdCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, ItemData itemData) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            itemDataToJson(itemData) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles looking up several inventory items. The ids come as a list at index 0, and the items
     * go back as one JSON value after status and error.
     */
    private static void inventoryGetItemsForIds(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankInventory_getItemsForIds");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        java.util.List<java.lang.String> itemIds;
        try {
            // getStringListParameter reads index 0 as a list of ids. If reading it fails, the call
            // ends with no reply.
            itemIds = getStringListParameter(parameterValuesJSON, 0);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter itemIds from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		Inventory.getItemsForIds(itemIds, new Inventory.IGetItemsForIdsCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<ItemData> items) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            itemDataListToJson(items) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles creating a purchase transaction. Its parameter layout matches the debit version: the
     * item is parsed from the whole array, quantity is at index 1 and comment is at index 2. The
     * reply's status is a SimpleAPIStatus, not a cancelable one.
     */
    private static void purchaseCreateTransaction(final ScriptEvaluator evaluator, final Activity activity, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankPurchase_createTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.ItemData itemToPurchase;
        try {
            itemToPurchase = parseItemData(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter itemToPurchase from incoming message: " + jsonException.getMessage());
            return;
        }
        int quantity;
        try {
            quantity = parameterValuesJSON.getInt(1);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter quantity from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String comment;
        try {
            comment = parameterValuesJSON.getString(2);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter comment from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// Purchase.__private is called here rather than a public Purchase method. It takes the
		// same arguments in the same order as Debit.createTransactionForItem.
		Purchase.__private.createTransaction(activity, itemToPurchase, quantity, comment, new Purchase.__private.ICreateTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles closing a purchase transaction. Besides the transaction, it needs an invoice id at
     * index 1, so in the default case the callback id sits at index 2 or later.
     */
    private static void purchaseCloseTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankPurchase_closeTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String invoiceId;
        try {
            // The invoice id is read after the transaction. If either read fails, the native call
            // is skipped and no reply is sent.
            invoiceId = parameterValuesJSON.getString(1);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter invoiceId from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// The transaction is passed first and the invoice id second, which is the reverse of the
		// order in which they are read but follows the native signature.
		Purchase.__private.closeTransaction(transaction, invoiceId, new Purchase.__private.ICloseTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles continuing a purchase transaction with the Activity. Like its debit counterpart, it
     * replies with a cancelable status, the error and the transaction.
     */
    private static void purchaseContinueTransaction(final ScriptEvaluator evaluator, final Activity activity, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankPurchase_continueTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		Purchase.__private.continueTransaction(activity, transaction, new Purchase.__private.IContinueTransactionCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        cancelableAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Handles cancelling a purchase transaction. It is parsed like close but without an invoice
     * id, and it replies with a simple status, the error and the transaction.
     */
    private static void purchaseCancelTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankPurchase_cancelTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		Purchase.__private.cancelTransaction(transaction, new Purchase.__private.ICancelTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

}
