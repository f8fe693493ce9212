/*
 * Updates the bank's balance label when a BalanceMightBeUpdated broadcast arrives, reading an
 * integer extra and writing it through the shard's current dialog.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;

final class BalanceReceiver extends BroadcastReceiver {
    final BankActivityShard shard;

    BalanceReceiver(BankActivityShard bankActivityShard) {
        this.shard = bankActivityShard;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, and any negative value shows a dash: balance 250 displays 250,
        // while no extra displays -.
        int intExtra = intent.getIntExtra("balance", -1);
        ((TextView) this.shard.findView(RalnevanResource.getViewId("balanceAmtLabel"))).setText(intExtra >= 0 ? "" + intExtra : "-");
    }
}
