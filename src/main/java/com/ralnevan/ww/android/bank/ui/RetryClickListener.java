/*
 * Retry button of the billing alert: posts the alert's dismissal to the UI thread, then restarts
 * the billing helper and runs the support check again with retryCallback.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.DialogInterface;

import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;

final class RetryClickListener implements DialogInterface.OnClickListener {
    final BillingSupportCallback billingCallback;
    final ICreditPurchaseCoordinator.BillingSupportedCallback retryCallback;

    RetryClickListener(BillingSupportCallback billingSupportCallback, ICreditPurchaseCoordinator.BillingSupportedCallback billingSupportedCallback) {
        this.billingCallback = billingSupportCallback;
        this.retryCallback = billingSupportedCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.billingCallback.shard.activity.runOnUiThread(new DismissDialogRunnable(this, dialogInterface));
        // These two calls run at once on the click's thread and do not wait for the posted
        // dismissal; the restart happens before the new check.
        this.billingCallback.shard.purchaseCoordinator.restartIabHelper();
        this.billingCallback.shard.purchaseCoordinator.checkBillingSupported(this.retryCallback);
    }
}
