/*
 * Closes the billing alert, skipping a null interface, and then the bank dialog, whose dismissal
 * runs DismissListener to broadcast the result and unbind billing.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.DialogInterface;

final class DismissBothRunnable implements Runnable {
    final DialogInterface dialogInterface;
    final CancelClickListener listener;

    DismissBothRunnable(CancelClickListener cancelClickListener, DialogInterface dialogInterface) {
        this.listener = cancelClickListener;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public final void run() {
        if (this.dialogInterface != null) {
            this.dialogInterface.dismiss();
        }
        // Reaches the bank dialog through the listener, its callback and the shard.
        this.listener.billingCallback.shard.dialog.dismiss();
    }
}
