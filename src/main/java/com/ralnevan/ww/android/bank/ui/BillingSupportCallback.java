/*
 * Handles the billing-support check started in onBuild: success is only logged, while failure
 * shows a two-button alert whose retry runs the check again and whose cancel closes the bank. The
 * alert is built here and shown on the UI thread through ShowDialogRunnable.
 */
package com.ralnevan.ww.android.bank.ui;

import com.ralnevan.global.android.DialogFactoryProvider;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.logging.RalnevanAlertDialog;
import com.ralnevan.ww.android.bank.iab.BillingSupportResult;

final class BillingSupportCallback implements ICreditPurchaseCoordinator.BillingSupportedCallback {
    final BankActivityShard shard;

    BillingSupportCallback(BankActivityShard bankActivityShard) {
        this.shard = bankActivityShard;
    }

    @Override
    public final void onResult(BillingSupportResult result) {
        String message;
        if (result.isSuccess()) {
            Logger.info("WWBankActivityShard", "Billing support OK");
            return;
        }
        Logger.info("WWBankActivityShard", "Billing support Error");
        // Response code 3 selects the unavailable message; every other failure code gets the
        // generic message.
        if (result.getResponseCode() == 3) {
            Logger.info("WWBankActivityShard", "Billing support Error: Unavailable");
            message = this.shard.activity.getString(RalnevanResource.getStringId("ralnevan_billing_unavailable_upgrade_market"));
        } else {
            Logger.info("WWBankActivityShard", "Billing support Error: Other");
            message = this.shard.activity.getString(RalnevanResource.getStringId("ralnevan_billing_unavailable_other_error"));
        }
        // This callback is passed twice to RetryClickListener, once to reach the shard and once to
        // be run again, so retries repeat until the check succeeds or the user cancels.
        RalnevanAlertDialog alertDialog = DialogFactoryProvider.getDialogFactory().createTwoButtonDialog(this.shard.activity, this.shard.activity.getString(RalnevanResource.getStringId("ralnevan_billing_unavailable_title")), message, this.shard.activity.getString(RalnevanResource.getStringId("ralnevan_retry")), this.shard.activity.getString(RalnevanResource.getStringId("ralnevan_cancel")), new RetryClickListener(this, this), new CancelClickListener(this));
        this.shard.activity.runOnUiThread(new ShowDialogRunnable(this, alertDialog));
    }
}
