/*
 * Implements the debit service as static shared state plus entry points. The static block installs
 * this class and the balance provider into Debit, and creates the id-to-handler map, the receiver
 * registrar and the default factory. purchaseItem and processTransactionWithDialog first take the
 * global TransactionLock. Each then runs the flow in-process through a lifecycle-aware shard on
 * the host activity, or launches DebitTransactionActivity, and in both cases registers a receiver
 * for a local "transactionActivityComplete" broadcast that delivers the result. cancelTransaction,
 * openTransaction and closeTransaction delegate to a handler found or created per id.
 * getTransaction and getPendingTransactions send GET requests directly.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
* DebitImpl is the implementation for DebitService API
*/

public final class DebitImpl implements DebitService {

    static {
        // Runs once, when the class is first initialized, installing this implementation and the
        // private balance provider into Debit.
        Debit.setImplementation(new DebitImpl());
        Debit.__private.setImplementation(new DebitPrivateApi());

        transactionsById = new ConcurrentHashMap<String, DebitTransaction>();
        receiverRegistrar = new DebitReceiverRegistrar();

        // The default factory yields plain DebitTransaction objects for ids that were not created
        // in this process; the field is public and non-final, so other code may replace it.
        transactionFactory = new DebitTransactionFactory() {

            @Override
            public DebitTransaction create() {
                return new DebitTransaction();
            }

        };
    }

    /**
     * Created lazily by getAnalyticsManager and started once; the lock-failure paths ask the
     * factory for a separate manager of their own instead.
     */
    private static IBankAnalyticsManager analyticsManager;

    public static DebitTransactionFactory transactionFactory;

    public interface DebitTransactionFactory {
        DebitTransaction create();
    }

    /**
     * Each call wires a single receiver that turns one completion broadcast into a call on the
     * caller's completion listener.
     */
    static final class DebitReceiverRegistrar {

        public void registerReceiver(final Activity activity,
            final Debit.OnProcessTransactionWithDialogComplete complete,
            final ActivityLifeCycleEmitter emitter,
            final ActivityLifeCycleListener listener) {

            final BroadcastReceiver debitTransactionReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // The "result" extra is read as an ordinal into
                    // DebitTransactionActivity.Result.
                    final int result = intent.getIntExtra("result", -1);

                    // A null emitter and listener mean the separate-activity path, where no shard
                    // was attached to the activity.
                    if (emitter != null && listener != null) {
                        emitter.removeListener(listener);
                    }

                    // The receiver unregisters itself on the first broadcast, so it handles
                    // exactly one result and ignores any later one.
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);

                    switch (DebitTransactionActivity.Result.values()[result]) {

                        case OK:
                            Logger.debug("DebitImpl", "registerReceiver - received ok");
                            final String transactionJson = intent.getStringExtra("transaction");
                            // An OK result without a transaction payload is thrown as an exception
                            // on the receiving thread rather than passed to complete.onError.
                            if (transactionJson == null) {
                                throw new RuntimeException(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE));
                            }
                            try {
                                complete.onSuccess(Transaction.createFromJson(new JSONObject(transactionJson)));
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            break;
                        case CANCEL:
                            Logger.debug("DebitImpl", "registerReceiver - received cancel");
                            complete.onCancel();
                            break;
                        case ERROR:
                            Logger.debug("DebitImpl", "registerReceiver - received error");
                            // The error is read as a Parcelable extra, so the sender must attach
                            // it as one.
                            final Error error = intent.getParcelableExtra("error");
                            complete.onError(error);
                            break;
                    }
                }
            };

            final IntentFilter filter = new IntentFilter("transactionActivityComplete");
            LocalBroadcastManager.getInstance(activity).registerReceiver(debitTransactionReceiver, filter);

        }
    }


    /**
     * Lazily creates a non-desktop, non-test manager and starts it; later calls return that same
     * started instance.
     */
    public static IBankAnalyticsManager getAnalyticsManager() {

        if (analyticsManager == null) {

            analyticsManager = DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(false, false);
            analyticsManager.start();

        }

        return analyticsManager;
    }

    /**
     * Maps server transaction ids to handler objects. DebitCreateTransaction fills it on
     * successful creation, and getTransactionHandler fills it on demand; it is a ConcurrentHashMap
     * so the callback thread and the caller's thread can use it together.
     */
    static ConcurrentHashMap<String, DebitTransaction> transactionsById;
    static DebitReceiverRegistrar receiverRegistrar;

    public interface DebitTransactionCallback {

        void onSuccess(Transaction txInfo);
        void onError(Error error);

    }

    @Override
    public final void purchaseItem(final Activity activity, BillingItem billingItem, String comment,
                           final Debit.OnProcessTransactionWithDialogComplete complete) {

        // The lock is global: while another purchase or continuation holds it, up to its automatic
        // release, this call fails at once with BANK_ERROR_OPEN_TRANSACTION.
        if (!TransactionLock.lock()) {

            Logger.error("DebitImpl", "TransactionLock failed because a transaction is already " +
                    "open or the lock hasn't been released.");
            DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(false, false).
                reportCreateTransactionLocked(TransactionLock.getTransactionId(), billingItem, comment);
            complete.onError(new Error(ErrorMap.BANK_ERROR_OPEN_TRANSACTION));

        } else {

            // With a host emitter the flow runs inside this activity as a shard; without one, a
            // separate DebitTransactionActivity is started with the item and comment as extras.
            final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
            if (emitter != null) {

                DebitTransactionShard.ShardCallback shardCallback = new DebitTransactionShard.ShardCallback() {
                    @Override
                    public void onShardCompleted(DebitTransactionShard shard) {

                        // Detaches the shard from the emitter once it reports that it has
                        // completed.
                        emitter.removeListener(shard);

                    }
                };
                final DebitCreateTransactionShard newTransaction = new DebitCreateTransactionShard(activity, billingItem, comment, getAnalyticsManager(), shardCallback);
                // The shard is attached before advance, so it receives lifecycle events from its
                // first step; the receiver detaches it again when the result broadcast arrives.
                emitter.addListener(newTransaction);
                newTransaction.advance();
                receiverRegistrar.registerReceiver(activity, complete, emitter, newTransaction);
                RalnevanImpl.RalnevanState.addLifeCycleListener(newTransaction);

            } else {

                final Intent intent = new Intent(activity, DebitTransactionActivity.class);
                intent.putExtra("item", billingItem);
                intent.putExtra("comment", comment);
                activity.startActivity(intent);
                receiverRegistrar.registerReceiver(activity, complete, null, null);

            }
        }

    } // purchaseItem

    /**
     * Same lock and dispatch as purchaseItem, but resumes an existing transaction by id. The shard
     * is started with start() instead of advance(), and the activity path passes only
     * "transactionId".
     */
    @Override
    public final void processTransactionWithDialog(final Activity activity, final String transactionId,
                           final Debit.OnProcessTransactionWithDialogComplete complete){

        if (!TransactionLock.lock()) {

            Logger.error("DebitImpl", "TransactionLock failed because a transaction is already " +
                    "open or the lock hasn't been released.");
            DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(false, false).
                reportContinueTransactionLocked(transactionId);
            complete.onError(new Error(ErrorMap.BANK_ERROR_OPEN_TRANSACTION));

        } else {
            final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
            if (emitter != null) {

                DebitTransactionShard.ShardCallback shardCallback = new DebitTransactionShard.ShardCallback() {
                    @Override
                    public void onShardCompleted(DebitTransactionShard shard) {

                        emitter.removeListener(shard);

                    }
                };
                final DebitContinueTransactionShard newTransaction =  new DebitContinueTransactionShard(activity, transactionId, getAnalyticsManager(), shardCallback);
                emitter.addListener(newTransaction);
                (newTransaction).start();
                receiverRegistrar.registerReceiver(activity, complete, emitter, newTransaction);
                RalnevanImpl.RalnevanState.addLifeCycleListener(newTransaction);

            } else {

                final Intent intent = new Intent(activity, DebitTransactionActivity.class);
                intent.putExtra("transactionId", transactionId);
                activity.startActivity(intent);
                receiverRegistrar.registerReceiver(activity, complete, null, null);

            }
        }
    }

    @Override
    public final void cancelTransaction(final String transactionId, final Debit.OnProcessTransactionComplete complete) {

        // Reuses the instance that created this id when one is registered; otherwise it uses a
        // factory-made handler that is then kept for the id.
        DebitTransaction transaction = getTransactionHandler(transactionId);
        transaction.cancelTransaction(transactionId, complete);

    }

    @Override
    public final void getTransaction(final String transactionId, final Debit.OnProcessTransactionComplete complete) {

        Logger.debug("DebitTransaction","getTransaction - start");

        // Example: id "abc" gives the path
        // bank/debit/@app/abc?fields=id,items,comment,state,published,updated.
        String getPath = "bank/debit/@app/" + transactionId + "?fields=" + "id,items,comment,state,published,updated";

        NetworkClient connection;
        try {
            // If the client cannot be built from the credentials, complete receives
            // BANK_ERROR_INVALID_CREDENTIALS instead of an exception being thrown.
            connection = RalnevanImpl.RalnevanState.createDefaultConnection().getClient(2);
            String credHeader = NetworkUtils.createAuthorizationHeader(RalnevanImpl.RalnevanState.getConfig().getCredentials(), Ralnevan.getInstance().getAppKey());
            connection.setAuthorizationHeader(credHeader);

            HttpRequest req = new HttpRequest();
            req.setMethod("GET");
            req.setPath(getPath);
            connection.send(req, new TransactionFetchHandler(connection, req, complete) );
        } catch (InvalidCredentialsConfigurationException icce) {
            Logger.error("DebitTransaction", "getTransaction exception:" + icce, icce);
            complete.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, icce));
        }

    }

    /**
     * Check-then-putIfAbsent: two threads may both miss the lookup, but putIfAbsent keeps the
     * first stored handler and the other thread returns that one, so each id ends up with a single
     * handler.
     */
    private static DebitTransaction getTransactionHandler(final String transactionId) {

        DebitTransaction result;

        if (transactionsById.containsKey(transactionId)) {
            result = transactionsById.get(transactionId);
        } else {
            result = transactionFactory.create();
            DebitTransaction existing = transactionsById.putIfAbsent(transactionId, result);
            if (existing != null) {
                result = existing;
            }
        }

        return result;

    }

    @Override
    public final void getPendingTransactions(final Debit.OnGetTransactionIdsComplete complete) {

        Logger.debug("DebitTransaction","getPendingTransactions - start");

        NetworkClient connection;
        try {
            connection = RalnevanImpl.RalnevanState.createDefaultConnection().getClient(2);
            String credHeader = NetworkUtils.createAuthorizationHeader(RalnevanImpl.RalnevanState.getConfig().getCredentials(), Ralnevan.getInstance().getAppKey());
            connection.setAuthorizationHeader(credHeader);

            HttpRequest req = new HttpRequest();
            req.setMethod("GET");
            // Lists the app's pending transactions filtered by the "os=Android" query;
            // PendingTransactionsHandler parses the response.
            req.setPath("bank/debit?os=Android");
            connection.send(req, new PendingTransactionsHandler(connection,req,complete));
        } catch (InvalidCredentialsConfigurationException icce) {
            Logger.error("DebitTransaction", "getPendingTransactions exception:" + icce, icce);
            complete.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, icce));
        }


    }

    @Override
    public void openTransaction(final String transactionId, final Debit.OnProcessTransactionComplete complete) {

        DebitTransaction transaction = getTransactionHandler(transactionId);
        transaction.openTransaction(transactionId, complete);

    }

    @Override
    public void closeTransaction(final String transactionId, final Debit.OnProcessTransactionComplete complete) {

        DebitTransaction transaction = getTransactionHandler(transactionId);
        transaction.closeTransaction(transactionId, complete);

    }

    /**
     * Adapts Balance callbacks to the private IGetBalanceCallback form: a success passes the
     * balance and both strings through, and an error passes 0 and nulls.
     */
    public static final class DebitPrivateApi implements DebitService.BalanceProvider {

        @Override
        public void getBalance(final Debit.__private.IGetBalanceCallback callback) {

            Balance.getBalance(new Balance.BalanceCallback() {
                @Override
                public void onBalance(final int balance, final String midlet, final String url) {

                    callback.onComplete3(SimpleAPIStatus.success, null, balance, midlet, url);

                }

                @Override
                public void onError(Error error) {

                    callback.onComplete3(SimpleAPIStatus.error, error, 0, null, null);

                }
            });
        }

    }
}
