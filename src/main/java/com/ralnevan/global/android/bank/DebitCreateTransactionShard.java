/*
 * Drives one debit purchase as a state machine in which advance() acts on the current State, so a
 * call after a pause or a login shows the step in progress again instead of starting over. From
 * START it shows progress and asks DebitCreateTransaction for the item and balance. checkBalance
 * then opens either the confirm dialog (CONFIRM) or the no-coin web flow (NO_MOBACOIN). Confirming
 * moves to AUTHORIZING and authorizes the transaction, while cancelling cancels it.
 * sendSuccessToGame, sendCancelToGame and sendErrorToGame broadcast the outcome and then run
 * cleanup, which dismisses the dialogs, unlocks TransactionLock, stops lifecycle events and tells
 * the ShardCallback the shard is done.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.Logger;

/**
 * Shard used for a debit transaction.
 */
public final class DebitCreateTransactionShard extends DebitTransactionShard {
    /**
     * Steps of the purchase that advance() maps to UI. CREATING and AUTHORIZING only show the
     * progress dialog again, because their server request has already been sent.
     */
    enum State {
        START,
        CREATING,
        CONFIRM,
        AUTHORIZING,
        NO_MOBACOIN
    };

    protected IBankAnalyticsManager analytics;

    /**
     * Starts at START and is changed only through setState, which is synchronized on this shard
     * like advance().
     */
    private State state = State.START;
    private DebitCreateTransaction creator;
    private Activity activity;
    private BillingItem billingItem;
    /**
     * Balance delivered together with the item data and passed unchanged to the confirm dialog.
     */
    private int balance;
    private ShardCallback callback;
    /**
     * Filled by the item callback. showConfirmDialog multiplies its price by the billing item's
     * quantity.
     */
    ItemData itemData;

    public DebitCreateTransactionShard(Activity activity, BillingItem billingItem, String comment,
            IBankAnalyticsManager analytics, ShardCallback callback) {
        this.creator = new DebitCreateTransaction(activity, billingItem, comment, analytics);
        this.activity = activity;
        this.callback = callback;
        this.billingItem = billingItem;
        this.analytics = analytics;
        // Registration lets onResume and onRalnevanLogin call advance(). Cleanup, the cancel
        // listener and handleNoMobaCoin remove it.
        RalnevanState.addLifeCycleListener(this);
    }

    private synchronized void setState(State state) {
        Logger.debug("DebitCreateTransactionShard", "CreateTransaction state set to: " + state);
        this.state = state;
    }

    /**
     * The host activity calls this first, and onResume and onRalnevanLogin call it again. Only the
     * START case changes state here; every other case shows its step's UI again.
     */
    public synchronized final void advance() {
        switch (state) {
        case START:
            // Moving to CREATING before the request means a resume during the request only shows
            // progress again and does not start a second creation.
            setState(State.CREATING);
            // showProgress returns true unconditionally, so the request is always sent.
            if (showProgress()) {
                creator.createAndCheckItem(new DebitCreateTransaction.ItemCallback() {
                    public final void onItem(ItemData data, int balanceData) {
                        setState(State.CONFIRM);

                        itemData = data;
                        balance = balanceData;
                        // The balance check picks between the confirm path and the no-coin path.
                        checkBalance();
                    }

                    public final void onError3(Error error) {
                        sendErrorToGame(error);
                    }
                });
            }
            break;
        case CREATING:
            showProgress();
            break;
        case CONFIRM:
            showConfirmDialog();
            break;
        case AUTHORIZING:
            showProgress();
            break;
        case NO_MOBACOIN:
            handleNoMobaCoin();
            break;
        default:
            break;
        }
    }

    /**
     * Cleanup
     */
    @Override
    protected final void cleanup() {
        // Each dismiss is queued to the UI thread. In DebitTransactionActivity the final callback
        // finishes the host activity.
        DebitDialog.dismissProgress(activity);
        DebitDialog.dismissConfirm(activity);
        DebitDialog.dismissNoMobaCoin(activity);
        TransactionLock.unlock();
        RalnevanState.removeLifeCycleListener(this);
        callback.onShardCompleted(this);
    }

    /**
     * The result is broadcast before cleanup notifies the ShardCallback. The same order is used
     * for cancel and success.
     */
    protected final void sendErrorToGame(Error error) {
        Logger.error("DebitCreateTransactionShard", "sendErroToGame called");

        broadcastError(activity, error);
        cleanup();
    }

    protected final void sendCancelToGame() {
        Logger.debug("DebitCreateTransactionShard", "sendCancelToGame called");

        broadcastCancel(activity);
        cleanup();
    }

    protected final void sendSuccessToGame(Transaction transaction) {
        Logger.debug("DebitCreateTransactionShard", "sendSuccessToGame called");

        broadcastSuccess(activity, transaction);
        cleanup();
    }

    /**
     * Always returns true; the dialog itself is shown later on the UI thread.
     */
    private boolean showProgress() {
        DebitDialog.showProgress(activity);
        return true;
    }

    protected final void showConfirmDialog() {
        Logger.error("DebitCreateTransactionShard", "showConfirmDialog called");

        // Any earlier confirm dialog is dismissed first. Both tasks go to the UI thread in this
        // order, so repeated advance() calls in CONFIRM replace the dialog rather than stacking a
        // new one.
        DebitDialog.dismissConfirm(activity);

        // Total cost, e.g. a price of 50 and a quantity of 3 gives 150, which analytics receives
        // as "150".
        final int price = itemData.getPrice() * billingItem.getQuantity();

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                analytics.reportMobaIapIntentOk("Ralnevan", billingItem.getItem().getId(), "Mobacoin",
                        "" + price);

                Logger.debug("DebitCreateTransactionShard", "respondOk - auth");
                // AUTHORIZING is set before the request so that a resume shows progress again
                // instead of the confirm dialog.
                setState(State.AUTHORIZING);
                showProgress();
                creator.authorizeTransaction(new DebitCreateTransaction.TransactionResultListener() {
                    public final void onSuccess4(Transaction transaction) {
                        sendSuccessToGame(transaction);
                    }

                    public final void onError6(Error error) {
                        sendErrorToGame(error);
                    }
                });
            }
        };

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Logger.debug("DebitCreateTransactionShard", "confirmDialog - User selected cancel");

                analytics.reportMobaIapIntentCncl("Ralnevan", billingItem.getItem().getId(), "Mobacoin", "" + price);

                // Removed before cancelling because the state is still CONFIRM. A resume during
                // the cancel request would otherwise call advance() and reopen the dialog.
                RalnevanState.removeLifeCycleListener(DebitCreateTransactionShard.this);

                creator.cancelTransaction(new DebitCreateTransaction.TransactionCancelCallback() {
                    public final void onCancelled() {
                        sendCancelToGame();
                    }

                    public final void onError7(Error error) {
                        sendErrorToGame(error);
                    }
                });
            }
        };

        Logger.debug("DebitCreateTransactionShard", "createTransaction - show confirm");
        // Nothing is shown while the activity is finishing. The state stays CONFIRM, so a later
        // onResume calls advance(), which shows the dialog.
        if (activity.isFinishing()) {
            Logger.error("DebitCreateTransactionShard",
                    "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
        } else {
            DebitDialog.showConfirm(activity, billingItem, itemData, balance, confirmListener, cancelListener);
        }
    }

    /**
     * onBalanceOk goes straight to the dialog without a state change, because the item callback
     * has already set CONFIRM.
     */
    protected final void checkBalance() {
        creator.checkBalanceAndCreate(new DebitCreateTransaction.BalanceCheckCallback() {
            public final void onBalanceOk() {
                showConfirmDialog();
            }

            public final void onBalanceBad() {
                // NO_MOBACOIN is stored first so that a later advance() runs this step again.
                setState(State.NO_MOBACOIN);
                handleNoMobaCoin();
            }

            public final void onError8(Error error) {
                sendErrorToGame(error);
            }
        });
    }

    protected final void handleNoMobaCoin() {
        DebitDialog.dismissNoMobaCoin(activity);

        // Events stop while the web flow is open. On success the callback registers again and
        // restarts from START, which fetches the item and balance once more.
        RalnevanState.removeLifeCycleListener(DebitCreateTransactionShard.this);
        SuccessCallback successCallback = new DebitTransactionShard.SuccessCallback() {
            public final void onSuccess() {
                setState(State.START);
                RalnevanState.addLifeCycleListener(DebitCreateTransactionShard.this);
                advance();
            }
        };
        // False only when the activity is finishing, in which case showNoMobaCoinDialog has
        // already run cleanup.
        if (!showNoMobaCoinDialog(activity, billingItem, analytics, successCallback)) {
            Logger.debug("DebitCreateTransactionShard", "createTransaction - shard finishing");
        }
    }

    @Override
    public final void onRalnevanLogin() {
        super.onRalnevanLogin();

        Logger.debug("DebitCreateTransactionShard", "onRalnevanLogin has been called");

        // After a login, the current step is started or shown again.
        advance();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Without a valid session nothing happens here; onRalnevanLogin calls advance() later.
        if (Ralnevan.__private.isSessionValid()) {
            advance();
        }
    }

    @Override
    public final void onPause() {
        // Only the dialogs go away on pause. The state is kept, so onResume's advance() restores
        // the same step.
        DebitDialog.dismissProgress(activity);
        DebitDialog.dismissConfirm(activity);
        DebitDialog.dismissNoMobaCoin(activity);

        super.onPause();
    }

    @Override
    public final void onCreatedWithoutNetwork(Activity activity) {
        super.onCreatedWithoutNetwork(activity);

        // Creation found no network: the shard ends with a NETWORK_UNAVAILABLE error.
        sendErrorToGame(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }
}
