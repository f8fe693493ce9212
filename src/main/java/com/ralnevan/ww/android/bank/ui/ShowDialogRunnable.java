/*
 * Shows the billing alert that BillingSupportCallback built; the call is posted through
 * runOnUiThread, so show runs on the UI thread.
 */
package com.ralnevan.ww.android.bank.ui;

import com.ralnevan.global.android.logging.RalnevanAlertDialog;

final class ShowDialogRunnable implements Runnable {
    final BillingSupportCallback billingCallback;
    final RalnevanAlertDialog alertDialog;

    ShowDialogRunnable(BillingSupportCallback billingSupportCallback, RalnevanAlertDialog ralnevanAlertDialog) {
        this.billingCallback = billingSupportCallback;
        this.alertDialog = ralnevanAlertDialog;
    }

    @Override
    public final void run() {
        this.alertDialog.show();
    }
}
