/*
 * Closes only the billing alert when the user retries, skipping a null interface; the bank dialog
 * stays open so the repeated check can report again.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.DialogInterface;

final class DismissDialogRunnable implements Runnable {
    final DialogInterface dialogInterface;
    final RetryClickListener listener;

    DismissDialogRunnable(RetryClickListener retryClickListener, DialogInterface dialogInterface) {
        this.listener = retryClickListener;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public final void run() {
        if (this.dialogInterface != null) {
            this.dialogInterface.dismiss();
        }
    }
}
