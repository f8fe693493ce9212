/*
 * Cancel button of the billing alert: posts DismissBothRunnable to the UI thread, which closes the
 * alert and the bank dialog.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    final BillingSupportCallback billingCallback;

    CancelClickListener(BillingSupportCallback billingSupportCallback) {
        this.billingCallback = billingSupportCallback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.billingCallback.shard.activity.runOnUiThread(new DismissBothRunnable(this, dialogInterface));
    }
}
