/*
 * Creates a new debit purchase for one billing item in stages the caller runs in order, sharing
 * state through fields. createAndCheckItem looks up the item and the balance on the activity's UI
 * thread and stores both. checkBalanceAndCreate compares the balance with price times quantity; if
 * it covers the cost, it posts a create request and keeps the returned id as transactionId3.
 * authorizeTransaction and cancelTransaction then act on that id. The create step reads itemData
 * and balance, so it must follow a successful createAndCheckItem. Most failure paths report to the
 * analytics manager before calling the matching error method.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.webview.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.StringRequestBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebitCreateTransaction extends DebitTransaction {

    /**
     * Balance read during createAndCheckItem; stays 0 until that call succeeds.
     */
    private int balance;
    private BillingItem billingItem;
    /**
     * Item details fetched by createAndCheckItem; their price drives the affordability check in
     * checkBalanceAndCreate.
     */
    private ItemData itemData;
    /**
     * Server id of the created transaction, set only by a successful create response;
     * cancelTransaction and authorizeTransaction pass it on, so before creation they pass null.
     */
    private String transactionId3;
    private Activity activity;
    /**
     * Free text sent unchanged in the request body under "comment".
     */
    private String comment;

    public DebitCreateTransaction(Activity activity, BillingItem billingItem, String comment,
        IBankAnalyticsManager analyticsManager) {

        this.activity = activity;
        this.billingItem = billingItem;
        this.comment = comment;
        this.analyticsManager = analyticsManager;

    }

    /**
     * The item lookup runs inside runOnUiThread, and the balance is requested only after the
     * lookup succeeds; onItem then receives both. Failures report an empty transaction id because
     * no server transaction exists yet.
     */
    protected final void createAndCheckItem(final ItemCallback callback) {

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public  void run() {

                Logger.debug("DebitCreateTransaction", "createTransaction - start");
                Inventory.getItem(billingItem.getItem().getId(), new Inventory.IGetItemCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error,
                        ItemData item) {

                        if (status == SimpleAPIStatus.error) {

                            Logger.debug("DebitCreateTransaction", "createTransaction - item fail", error);
                            analyticsManager.reportCreateTransactionFail("", transactionId, "item not found" + error.getMessage());
                            callback.onError3(error);

                        } else {

                            Logger.debug("DebitCreateTransaction", "createTransaction - got item");
                            itemData = item;
                            Balance.getBalance(new Balance.BalanceCallback() {
                                @Override
                                public void onBalance(final int balance, final String imgName, final String imgURL) {
                                    Logger.debug("DebitCreateTransaction", "createTransaction - got balance");
                                    // Stored so that checkBalanceAndCreate can compare against it
                                    // later; the callback also receives it directly.
                                    DebitCreateTransaction.this.balance = balance;
                                    callback.onItem(itemData, balance);

                                }

                                @Override
                                public void onError(Error error) {
                                    Logger.debug("DebitCreateTransaction", "createTransaction - balance fail", error);
                                    analyticsManager.reportCreateTransactionFail("", transactionId, "couldn't get balance" + error.getMessage());
                                    callback.onError3(error);

                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Cancels the transaction made by checkBalanceAndCreate, then reports either a cancel or a
     * failure to analytics before calling onCancelled or onError7.
     */
    protected final void cancelTransaction(final TransactionCancelCallback callback) {

        Debit.cancelTransaction(transactionId3, new Debit.ICancelTransactionCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {

                if (status == SimpleAPIStatus.error) {
                    Logger.error("DebitCreateTransaction", "respondCancel - cancel error", error);
                    analyticsManager.reportCreateTransactionFail(transactionId3, transactionId, "failed to cancel " + error.getMessage());
                    callback.onError7(error);
                } else {

                    Logger.debug("DebitCreateTransaction", "respondCancel - cancel success");
                    analyticsManager.reportCreateTransactionCancel(transactionId3, transactionId);
                    callback.onCancelled();
                } // onSuccess
            }
        });
    }

    /**
     * Example: price 50 and quantity 3 give a total cost of 150. A balance of 150 creates the
     * transaction, while a balance of 149 goes straight to onBalanceBad without any request.
     */
    protected final void checkBalanceAndCreate(final BalanceCheckCallback callback) {

        // The request format takes a list, but only this one item is ever put in it here.
        ArrayList<BillingItem> list = new ArrayList<BillingItem>();
        list.add(billingItem);

        int totalCost = itemData.getPrice() * billingItem.getQuantity();
        if (balance >= totalCost) {
            Logger.debug("DebitCreateTransaction", "createTransaction - balance good");

            // sendCreateRequest throws RuntimeException for bad credentials, JSON errors or
            // encoding errors; the catch turns any of them into onError8 with a SERVER_ERROR code
            // instead of letting it escape.
            try {

                sendCreateRequest(list, comment, new Debit.TransactionIdCallback() {

                    @Override
                    public void onSuccess2(String txId) {

                        transactionId3 = txId;
                        Logger.debug("DebitCreateTransaction", "createTransaction - create success");
                        // Records the new id in the global lock, where a later refused lock
                        // reports it.
                        TransactionLock.setTransactionId(txId);
                        // When the activity is finishing, onBalanceOk is not called; the event is
                        // reported, the server transaction is cancelled and onError8 is called.
                        if (activity.isFinishing()) {
                            Logger.debug("DebitCreateTransaction", "createTransaction - activity finishing - cancelling");
                            analyticsManager.reportCreateTransactionFail(txId, transactionId, "activity was finishing");
                            DebitTransaction.cancelTransaction(txId);
                            callback.onError8(new Error(ErrorMap.SERVER_ERROR, new Exception("Activity was finishing")));

                        } else {

                            callback.onBalanceOk();

                        }
                    }

                    @Override
                    public void onError2(Error error) {

                        // Create failures from the response were already reported inside
                        // sendCreateRequest, so here they are only forwarded.
                        callback.onError8(error);

                    }
                });

            } catch(Exception e) {

                Logger.error("DebitCreateTransaction", "Received error while creating transaction", e);
                callback.onError8(new Error(ErrorMap.SERVER_ERROR, e));

            }

        } else {

            Logger.error("DebitCreateTransaction", "createTransaction - balance bad");
            callback.onBalanceBad();

        }
    }

    /**
     * Authorizes transactionId3. On failure the server transaction is cancelled before onError6;
     * on success the result is reported to analytics and passed to onSuccess4.
     */
    protected final void authorizeTransaction(final TransactionResultListener listener) {

        authorizeTransaction(transactionId3, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onError(Error error) {

                Logger.error("DebitCreateTransaction", "respondOk - auth error", error);
                analyticsManager.reportCreateTransactionFail(transactionId3, transactionId, "failed to authorize. " + error.getMessage());
                DebitTransaction.cancelTransaction(transactionId3);
                listener.onError6(error);

            }

            @Override
            public void onSuccess(Transaction transaction) {

                Logger.debug("DebitCreateTransaction", "respondOk - auth success");
                analyticsManager.reportCreateTransactionOk(transactionId3, transactionId);
                listener.onSuccess4(transaction);

            }
        });
    }

    /**
     * Builds and sends the create POST and returns once the request is handed to the client; the
     * callback fires later from the response handler. Configuration and serialization problems
     * surface as RuntimeException instead of through the callback.
     */
    private void sendCreateRequest(ArrayList<BillingItem> billingItems, String comment,
                                  final Debit.TransactionIdCallback callback) {

        Logger.debug("DebitCreateTransaction", "create - start");

        NetworkClient connection = null;

        try {

            connection = RalnevanImpl.RalnevanState.createDefaultConnection().getClient(2);

        } catch (InvalidCredentialsConfigurationException icce) {

            Logger.error("DebitCreateTransaction", "create exception:", icce);
            analyticsManager.reportCreateTransactionFail("", transactionId, "Invalid credentials" + icce.getMessage());
            // The failure is reported first, then thrown; checkBalanceAndCreate catches the
            // exception and calls onError8.
            throw new RuntimeException("Credentials are invalid");

        }

        // The authorization header combines the configured credentials with the app key.
        String credHeader = NetworkUtils.createAuthorizationHeader(RalnevanImpl.RalnevanState.getConfig().getCredentials(),
                Ralnevan.getInstance().getAppKey());
        connection.setAuthorizationHeader(credHeader);

        HttpRequest req = new HttpRequest();
        req.setMethod("POST");
        req.setPath("bank/debit/@app");

        // Each item becomes an object with a nested sku and a quantity. Example: one item with id
        // "sword" and quantity 2 yields [{"item":{"sku":"sword"},"quantity":2}].
        JSONArray items = new JSONArray();
        for (int i = 0; i < billingItems.size(); i += 1) {

            JSONObject o = new JSONObject();
            JSONObject itemObj = new JSONObject();

            BillingItem billingItem = billingItems.get(i);

            try {

                itemObj.put("sku", billingItem.getItem().getId());
                o.put("item", itemObj);
                o.put("quantity", billingItem.getQuantity());

            } catch (JSONException je) {

                Logger.error("DebitCreateTransaction", je.getMessage(), je);
                throw new RuntimeException(je);

            }

            items.put(o);
        }

        // Body shape: {"items":[...],"comment":...,"os":"Android"}. org.json's put removes a key
        // whose value is null, so a null comment leaves "comment" out.
        JSONObject postData = new JSONObject();
        try {

            postData.put("items", items);
            postData.put("comment", comment);
            postData.put("os", "Android");

        } catch (JSONException je) {

            Logger.error("DebitCreateTransaction", je.getMessage(), je);
            throw new RuntimeException(je);

        }

        Logger.debug("DebitCreateTransaction", "create debit txn postBody = " + postData.toString());

        StringRequestBody requestBody;

        try {

            requestBody = new StringRequestBody(postData.toString());

        } catch (UnsupportedEncodingException uee) {

            analyticsManager.reportCreateTransactionFail("", transactionId, "unsupported encoding" + uee.getMessage());
            throw new RuntimeException("Unsupported encoding in DebitTransaction");

        }

        req.setBody(requestBody);

        Logger.debug("DebitCreateTransaction", "create - send request");
        connection.send(req, new BankHttpResponseHandler(connection, req) {
            @Override
            public void onSuccess(JSONObject response) {
                Logger.debug("RalnevanJsonHttpResponseHandler", "create - success");
                try {
                    final String txId = response.getString("id");
                    // Registering this object under the server id lets DebitImpl route later
                    // cancel, open and close calls for that id to this instance instead of to a
                    // fresh handler.
                    DebitImpl.transactionsById.put(txId, DebitCreateTransaction.this);
                    callback.onSuccess2(txId);
                } catch (JSONException je) {
                    Logger.error("RalnevanJsonHttpResponseHandler", "create - success JSONException:", je);
                    analyticsManager.reportCreateTransactionFail("", transactionId, "error parsing JSON response" + je.getMessage());
                    // A response without an "id" string ends in onError2 with INVALID_DATA.
                    callback.onError2(new Error(ErrorMap.INVALID_DATA, je));
                }
            }

            @Override
            public void onError(Error error, JSONObject jsonResponse) {
                Logger.error("RalnevanJsonHttpResponseHandler", "onError " + error.getCode(), error);
                analyticsManager.reportCreateTransactionFail("", transactionId, "server reported error" + error.getMessage());
                callback.onError2(error);
            }
        });

    }

    /**
     * Result of createAndCheckItem: onItem carries the item and the balance, and onError3 covers
     * either a failed lookup or a failed balance read.
     */
    public interface ItemCallback {

        public void onItem(ItemData item, int balance);
        public void onError3(Error error);

    }

    /**
     * Result of checkBalanceAndCreate: onBalanceOk once the transaction exists and the activity is
     * still running; onBalanceBad when the cost exceeds the balance, with no request sent;
     * onError8 for all other failures.
     */
    public interface BalanceCheckCallback {

        public void onBalanceOk();
        public void onBalanceBad();
        public void onError8(Error error);

    }

    /**
     * Result of cancelTransaction: onCancelled after the server confirms, and onError7 when the
     * cancel call returns an error status.
     */
    public interface TransactionCancelCallback {

        public void onCancelled();
        public void onError7(Error error);

    }

    /**
     * Result of authorizeTransaction: onSuccess4 with the authorized transaction, or onError6
     * after the server transaction has been cancelled.
     */
    public interface TransactionResultListener {

        public void onSuccess4(Transaction transaction);
        public void onError6(Error error);

    }

}
