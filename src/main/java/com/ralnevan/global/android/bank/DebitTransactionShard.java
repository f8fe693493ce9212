/*
 * Base for the debit purchase shards. Static helpers announce the outcome as a local
 * "transactionActivityComplete" broadcast whose "result" is a DebitTransactionActivity.Result
 * ordinal, plus the transaction JSON or the Error. showNoMobaCoinDialog opens the full-screen
 * balance-warning web experience and routes its result to the subclass's success callback or to
 * cleanup followed by a cancel broadcast. DebitDialog keeps a single static reference for each
 * dialog kind, shared by all shards, and does its show and dismiss work on the UI thread.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.DialogFactoryProvider;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.AbstractActivityLifeCycleListener;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.ui.webview.SitemapManager;
import com.ralnevan.ww.android.util.MessageDisplay;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DebitTransactionShard extends AbstractActivityLifeCycleListener {
    /**
     * Only "result" is set, so receivers get neither a transaction nor an error.
     */
    protected static void broadcastCancel(Activity activity) {
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.CANCEL.ordinal());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    protected static void broadcastSuccess(Activity activity, Transaction transaction) {
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.OK.ordinal());
        // The transaction goes in the "transaction" extra as a JSON string.
        intent.putExtra("transaction", transaction.toJson().toString());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    protected static void broadcastError(Activity activity, Error error) {
        Intent intent = new Intent("transactionActivityComplete");
        intent.putExtra("result", DebitTransactionActivity.Result.ERROR.ordinal());
        // The cast requires the Error to be Parcelable; otherwise it throws ClassCastException.
        intent.putExtra("error", (Parcelable) error);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Subclasses override this to release their state. showNoMobaCoinDialog calls it when the
     * activity is finishing and on a dismiss or error result.
     */
    protected void cleanup() {}

    @Override
    public void onCreatedWithoutNetwork(Activity activity) {}

    @Override
    public final void onBuild(Bundle outState, Activity activity) {}

    /**
     * Reports the dialog event first, even if nothing is then shown. Returns false only when the
     * activity is finishing, after cleanup has run; true means the web experience was launched and
     * its result arrives through the listener.
     */
    protected final boolean showNoMobaCoinDialog(final Activity activity, BillingItem billingItem,
            final IBankAnalyticsManager analytics, final SuccessCallback successCallback) {
        boolean viewDisplayed = true;

        Logger.verbose("DebitTransactionShard", "showNoMobaCoinDialog - start");

        analytics.reportBankNeedMobaDlgShow();
        if (activity.isFinishing()) {
            Logger.debug("DebitTransactionShard", "showNoMobaCoinDialog - activity finishing");
            cleanup();
            viewDisplayed = false;
        } else {
            // A fresh random id pairs this listener with the single web view launched below.
            String requestId = UUID.randomUUID().toString();

            // Registered before launch, so the callback is in place before the web view can
            // report.
            RalnevanWebViewActivity.listenForResult(requestId, new RalnevanWebViewActivity.ResultCallback() {
                public void onResult(DismissableAPIStatus status, int errorCode, String errorMessage) {
                    Logger.debug("DebitTransactionShard",
                            "showNoMobaCoinDialog - returned status "
                                    + status
                                    + (status == DismissableAPIStatus.error
                                            ? " (" + errorCode + ": " + errorMessage + ")"
                                            : ""));
                    switch (status) {
                    case success:
                        successCallback.onSuccess();
                        break;
                    case dismiss:
                        // A dismissal counts as a cancel. Here cleanup runs before the broadcast,
                        // the opposite of the order in the send methods of
                        // DebitCreateTransactionShard.
                        cleanup();
                        broadcastCancel(activity);
                        break;
                    case error:
                        // Error text is shown only when present, and the outcome is still
                        // broadcast as CANCEL rather than ERROR.
                        if (errorMessage != null) {
                            MessageDisplay.show(activity, errorMessage);
                        }
                        cleanup();
                        broadcastCancel(activity);
                        break;
                    default:
                        break;
                    }
                }
            });

            JSONObject options = new JSONObject();
            try {
                // Cost is computed as the item's own price times the quantity, as a decimal
                // string, e.g. 50 × 3 gives "150".
                options.put("ITEM_COST",
                        String.valueOf(billingItem.getItem().getPrice() * billingItem.getQuantity()));
            } catch (JSONException e) {
                Logger.error("DebitTransactionShard", "Unable to add item cost to experience options");
                // A JSON failure stops the flow with an unchecked exception instead of launching
                // without the cost.
                throw new RuntimeException("Unable to add item cost. Billing item price or quantity is invalid!");
            }

            // Full screen, not dismissable and with chrome shown; its result comes back through
            // the requestId listener.
            RalnevanWebViewActivity.launch(activity,
                    new RalnevanWebViewConfig()
                            .withUrl(SitemapManager.balanceWarningExperience)
                            .withPresentationMode(RalnevanWebViewExperience.PresentationMode.FullScreen)
                            .withOptions(options).disableDismissable().withShowChrome(true), requestId);
        }
        return viewDisplayed;
    }

    public interface SuccessCallback {
        public void onSuccess();
    }

    public interface ShardCallback {
        public void onShardCompleted(DebitTransactionShard shard);
    }

    @PrivateAPI
    static class DebitDialog {
        /**
         * These fields are static, so all shards share them. confirmDialog and progressDialog are
         * read and written only inside runnables passed to runOnUiThread.
         */
        private static AlertDialog confirmDialog;
        private static AlertDialog noMobaCoinDialog;
        private static ProgressDialog progressDialog;

        public static void showProgress(final Activity activity) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    // A missing progress dialog is created and shown here. An existing hidden one
                    // is shown again.
                    if (progressDialog != null && !progressDialog.isShowing()) {
                        progressDialog.show();
                    } else if (progressDialog == null) {
                        progressDialog = DialogFactoryProvider.getDialogFactory().showProgressDialog(activity);
                    }
                }
            });
        }

        public static void showConfirm(final Activity activity, final BillingItem billingItem, final ItemData itemData,
                final int balance, final DialogInterface.OnClickListener positiveListener,
                final DialogInterface.OnClickListener negativeListener) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    // Every call builds a new dialog and overwrites the field, so callers dismiss
                    // the previous one first, as showConfirmDialog does.
                    confirmDialog = DialogFactoryProvider.getDialogFactory().createPurchaseDialog(
                            activity, billingItem, itemData, balance, positiveListener, negativeListener);
                    // If the factory returns null, nothing is shown.
                    if (confirmDialog != null) {
                        confirmDialog.show();
                    }
                }
            });
        }

        public static void dismissProgress(Activity activity) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    // The field is read and cleared on the UI thread, after any earlier show task.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Cleared even when not showing, so the next showProgress builds a new dialog
                    // for the activity it is given.
                    progressDialog = null;
                }
            });
        }

        public static void dismissConfirm(Activity activity) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    if (confirmDialog != null && confirmDialog.isShowing()) {
                        confirmDialog.dismiss();
                    }
                    // Cleared so that a later dismiss does nothing until a new dialog is created.
                    confirmDialog = null;
                }
            });
        }

        public static void dismissNoMobaCoin(Activity activity) {
            // The current reference is captured now and the field is cleared at once on the
            // calling thread, while the dismiss itself runs later on the UI thread.
            dismissDialog(activity, noMobaCoinDialog);
            noMobaCoinDialog = null;
        }

        protected static void dismissDialog(Activity activity, final Dialog dialog) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
