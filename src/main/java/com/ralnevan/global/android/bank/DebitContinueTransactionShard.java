/*
 * Runs the dialog-driven flow that continues (authorizes) an existing transaction by its id, as a
 * small state machine over State. start() fetches the transaction and the coin balance through
 * DebitContinueTransaction, then showConfirmDialog() compares the first item's price with the
 * balance and either asks the user to confirm or cancels the transaction and moves to the
 * not-enough-coins dialog. The shard is registered as a lifecycle listener, so pause, resume and
 * login events dismiss or re-show the dialog that matches the current state through resume(). The
 * success, error and cancel outcomes each end in cleanup(), which releases TransactionLock,
 * unregisters the listener and reports completion to the ShardCallback.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.Logger;

public final class DebitContinueTransactionShard extends DebitTransactionShard {
    /**
     * @hide
     */
    private enum State {
        /**
         * CREATING covers fetching the transaction and balance, CONFIRM waits on the user,
         * AUTHORIZING follows a confirm tap, and NO_MOBACOIN is entered when the price exceeds the
         * balance.
         */
        START, CREATING, CONFIRM, AUTHORIZING, NO_MOBACOIN
    }

    /**
     * Read by resume() and written by setState(), both synchronized on this shard; starting at
     * START makes the first resume() run the whole flow.
     */
    private State state = State.START;

    private Activity activity;
    private DebitTransactionShard.ShardCallback callback;
    private String transactionId;

    private DebitContinueTransaction bankTransaction;
    protected IBankAnalyticsManager analytics;
    /**
     * Coin balance delivered by continueWithBalance and compared with the item price in
     * showConfirmDialog().
     */
    private int balance;
    private Transaction transaction;

    /**
     * Taken from the first item of the fetched transaction; if that transaction has no items they
     * keep their earlier values, null at first, and itemId is only used in analytics reports.
     */
    private BillingItem billingItem;
    private String itemId;

    /**
     * @hide
     */
    public DebitContinueTransactionShard(Activity activity, String transactionId, IBankAnalyticsManager analytics, DebitTransactionShard.ShardCallback callback) {
        // Only builds state and registers for lifecycle events; the flow itself begins when
        // resume() or onLogin() runs.
        this.bankTransaction = new DebitContinueTransaction(transactionId, analytics);
        this.activity = activity;
        this.transactionId = transactionId;
        this.analytics = analytics;
        this.callback = callback;
        RalnevanState.addLifeCycleListener(this);
    }

    private synchronized void setState(State state) {
        Logger.debug("DebitContinueTransactionShard", "continueTransaction state set to: " + state);
        this.state = state;
    }

    /**
     * Go with the Current State of the shard.
     * 
     *  If resume() called while a user is off-screen this can
     *  bring the user back into the flow with the correct dialog or finish
     *  the flow.
     */
    public synchronized void resume() {
        // CREATING and AUTHORIZING only re-show the progress dialog because a request is already
        // in flight; START restarts, CONFIRM re-shows the confirm dialog and NO_MOBACOIN re-runs
        // the no-coins handling.
        switch (state) {
            case START:
                start();
                break;
            case CREATING:
                showProgressDialog();
                break;                                
            case CONFIRM:
                showConfirmDialog();
                break;                                
            case AUTHORIZING:
                showProgressDialog();
                break;
            case NO_MOBACOIN:
                handleNoMobacoin();
                break;
        }
    }

    /**
     * Starts the flow: fetches the transaction and the balance, then shows the confirm dialog.
     * @hide*/
    public void start() {
        // The state is set before the work is posted to the UI thread, so a resume() arriving in
        // between shows progress instead of starting a second fetch.
        this.setState(State.CREATING);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Logger.debug("DebitContinueTransactionShard", "continueTransaction - start");
                showProgressDialog();
                bankTransaction.continueWithBalance(new DebitContinueTransaction.BalanceAndTransactionCallback() {
                    public void onBalance(Transaction transaction, int mobacoinBalance) {
                        setState(State.CONFIRM);
                        balance = mobacoinBalance;
                        DebitContinueTransactionShard.this.transaction = transaction;
                        // Only the first item is kept; the confirm dialog and the price check are
                        // built from it.
                        if (transaction.getItems().size() > 0) {
                            billingItem = (BillingItem) transaction.getItems().get(0);
                            itemId = billingItem.getItem().getId();
                        }                        

                        showConfirmDialog();
                    }

                    @Override
                    public void onError5(Error err) {
                        sendErrorToGame(err);
                    }
                });
            }
        });
    }

    /**
     * @hide
     * Logged in, so do whatever you wanted to do in the flow, now!
     */
    @Override
    public void onLogin() {
        super.onLogin();
        Logger.debug("DebitContinueTransactionShard", "onRalnevanLogin has been called");
        // After sign-in the flow continues from whatever state it reached, through the same switch
        // used on resume.
        resume();
    }
    
    @Override
    public void onPause() {
        // Dialogs are dismissed but the state is kept, so the next resume() re-shows the matching
        // dialog.
        DebitTransactionShard.DebitDialog.dismissProgress(activity);        
        DebitTransactionShard.DebitDialog.dismissConfirm(activity);
        DebitTransactionShard.DebitDialog.dismissNoMobaCoin(activity);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a valid session nothing happens here; onLogin calls resume() later.
        if (Ralnevan.__private.isSessionValid()) {
            resume();
        }
    }

    @Override
    public void onCreatedWithoutNetwork(Activity activity) {
        super.onCreatedWithoutNetwork(activity);
        // Creation found no network: the game receives NETWORK_UNAVAILABLE and cleanup() runs.
        sendErrorToGame(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void cleanup() {
        DebitTransactionShard.DebitDialog.dismissProgress(activity);
        DebitTransactionShard.DebitDialog.dismissConfirm(activity);
        DebitTransactionShard.DebitDialog.dismissNoMobaCoin(activity);
        // Unlocking and unregistering come before onShardCompleted, so the owner is notified only
        // after this shard stops receiving lifecycle events.
        TransactionLock.unlock();
        RalnevanState.removeLifeCycleListener(this);
        callback.onShardCompleted(this);
    }

    /**
     * @hide
     * This method checks for balance and shows confirmation and buy more coins dialogs if needed.
     */
    protected void showConfirmDialog() {
        Logger.debug("DebitContinueTransactionShard", "continueTransaction - showing confirm dialog");
        BillingItem billingItem = (BillingItem) transaction.getItems().get(0);
        final ItemData itemData = billingItem.getItem();
        final String itemIdentifier = itemData.getId();
        // The absolute price is compared, so a stored price of -50 against a balance of 30 takes
        // the no-funds branch; a price equal to the balance, such as 50 against 50, goes to the
        // confirm dialog.
        final int price = Math.abs(itemData.getPrice());
        
        // ok, now process the confirm/cancel with the user
        if (price > balance) {
            Logger.debug("DebitContinueTransactionShard", "continueTransaction - no funds");
            analytics.reportContinueTransactionFail(this.transactionId, itemId,
                    "Insufficient funds");            
            Logger.verbose("DebitContinueTransactionShard", "continueTransaction - cancel");
            // The pending transaction is cancelled by id before the not-enough-coins dialog
            // appears, and the NO_MOBACOIN state makes a later resume() return to that dialog.
            DebitTransaction.cancelTransaction(this.transactionId);

            // handle this in the shard, break the callback chain.
            this.setState(State.NO_MOBACOIN);
            handleNoMobacoin();
        } else {
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Logger.debug("DebitContinueTransactionShard", "continueTransaction - authorize");
                    analytics.reportMobaIapIntentOk("Ralnevan", itemIdentifier, "Mobacoin", price+"");                    
                    // AUTHORIZING is set before the request, so a pause and resume while it runs
                    // shows progress; the authorization result ends in sendSuccessToGame or
                    // sendErrorToGame.
                    DebitContinueTransactionShard.this.setState(State.AUTHORIZING);
                    showProgressDialog();
                    bankTransaction.continueWithAuthorization(new DebitContinueTransaction.TransactionListener() {
                        @Override
                        public void onSuccess3(Transaction authorized) {
                            DebitContinueTransactionShard.this.sendSuccessToGame(authorized);
                        }
                        @Override
                        public void onError4(Error err) {
                            DebitContinueTransactionShard.this.sendErrorToGame(err);
                        }
                    });
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel");                    
                	analytics.reportMobaIapIntentCncl("Ralnevan", itemIdentifier, "Mobacoin", price+"");
                    // Unregistering first keeps lifecycle events from calling resume() and
                    // re-showing the confirm dialog while the cancel request runs.
                    RalnevanState.removeLifeCycleListener(DebitContinueTransactionShard.this);                    
                    Debit.cancelTransaction(transactionId, new Debit.ICancelTransactionCallback() {
                        public void onComplete(SimpleAPIStatus status, Error err, Transaction t) {
                            // A failed cancel is reported to the game as an error; a successful
                            // one is reported as a cancel; both paths go through cleanup().
                            if (status == SimpleAPIStatus.error) {
                                Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel error", err);
                                analytics.reportContinueTransactionFail(transactionId, itemId, "Failed to cancel when user selected cancel" + err.getMessage());
                                sendErrorToGame(err);                            
                            }
                            else {
                                Logger.debug("DebitContinueTransactionShard", "continueTransaction - cancel success");
                                analytics.reportContinueTransactionCancel(transactionId, itemId);
                                onCancelComplete();
                            }
                        }
                    });
                }
            };
            // When the activity is finishing no dialog is shown and the state stays CONFIRM, so a
            // later resume() shows it again.
            if (this.activity.isFinishing()) {
                Logger.error("DebitContinueTransactionShard", "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
            } else {
                DebitTransactionShard.DebitDialog.showConfirm(activity, billingItem, itemData, balance, confirmListener,
                        cancelListener);
            }

        }
    }


    protected void sendErrorToGame(Error err) {
        // The result is broadcast to the game through the activity before cleanup() tears the
        // shard down.
        broadcastError(this.activity, err);
        cleanup();
    }

    protected void onCancelComplete() {
        broadcastCancel(this.activity);        
        cleanup();
    }    
    
    protected void sendSuccessToGame(Transaction trans) {
        Logger.error("DebitContinueTransactionShard", "sendSuccessToGame called");        
        broadcastSuccess(this.activity, trans);
        cleanup();
    }

    /**
     * Returns true in every case.
     */
    protected boolean showProgressDialog() {
        DebitTransactionShard.DebitDialog.showProgress(activity);
        return true;
    }
 
    private void handleNoMobacoin() {
        // Any earlier no-coins dialog is dismissed first so that re-entering from resume() shows a
        // single dialog.
        DebitTransactionShard.DebitDialog.dismissNoMobaCoin(this.activity);
        RalnevanState.removeLifeCycleListener(this);        
        SuccessCallback onSuccessCallback = new SuccessCallback() {
            public void onSuccess() {
                // After the user gets coins the state goes back to START and resume() re-runs
                // start(), which fetches a fresh balance and the transaction again.
                DebitContinueTransactionShard.this.setState(State.START);
                DebitContinueTransactionShard.this.resume();
            }
        };
        
        // The boolean from showNoMobaCoinDialog only chooses whether to log; either way the method
        // ends here.
        if (!showNoMobaCoinDialog(this.activity, billingItem, analytics, onSuccessCallback)) {
            Logger.debug("DebitContinueTransactionShard", "continueTransaction - shard finishing");
            // don't worry about it then, the shard will be finished.
        }
    }
}
