/*
 * Waits for a shard-result broadcast carrying the given response id, then runs the callback once
 * and unregisters itself. BankActivityShard registers one when the user picks sign-up after a
 * purchase, so the upgrade starts only after that result.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.RalnevanImpl;

final class ShardResultReceiver extends BroadcastReceiver {
    final String responseId;
    final BankActivityShard.ShardResultCallback callback;

    ShardResultReceiver(String str, BankActivityShard.ShardResultCallback shardResultCallback) {
        this.responseId = str;
        this.callback = shardResultCallback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Only reacts once, to the result carrying this shard's response id.
        String stringExtra = intent.getStringExtra("responseId");
        // A missing id, or one from another shard, is ignored and the receiver stays registered
        // for later broadcasts.
        if (stringExtra != null && stringExtra.equals(this.responseId)) {
            this.callback.onShardResult();
            LocalBroadcastManager.getInstance(RalnevanImpl.RalnevanState.getContext()).unregisterReceiver(this);
        }
    }
}
