/*
 * Handles the bank's local dismiss and retry broadcasts; onBuild registers it for the current
 * dialog and onDestroy removes it.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.bank.BankCreditItem;

final class BankActionReceiver extends BroadcastReceiver {
    final BankActivityShard shard;

    BankActionReceiver(BankActivityShard bankActivityShard) {
        this.shard = bankActivityShard;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Dismissing the shard's dialog fires DismissListener, which broadcasts the result and
        // unbinds billing.
        if ("WWBankDismissDialog".equals(intent.getAction())) {
            this.shard.dialog.dismiss();
        } else if ("WWBankRetry".equals(intent.getAction())) {
            BankCreditItem bankCreditItem = (BankCreditItem) intent.getExtras().getSerializable("WWBankRetryItem");
            this.shard.createPurchaseListener(bankCreditItem);
        }
    }
}
