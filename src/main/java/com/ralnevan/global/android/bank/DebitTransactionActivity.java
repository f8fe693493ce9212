/*
 * Hosts one debit purchase shard, chosen from the launching intent. Without a "transactionId"
 * extra it builds a DebitCreateTransactionShard from the "item" and "comment" extras; otherwise it
 * builds a DebitContinueTransactionShard for that id. With a valid session the shard starts at
 * once; otherwise it is registered as a lifecycle listener so that a login starts it. When either
 * shard completes, the activity finishes on the UI thread.
 */
package com.ralnevan.global.android.bank;

import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.ui.ShardHostActivity;

public class DebitTransactionActivity extends ShardHostActivity {
    /**
     * Shards put a constant's ordinal in the "result" extra of their broadcast, so reordering the
     * constants changes the integers that receivers see.
     */
    public enum Result {
        ERROR, CANCEL, OK
    }

    @Override
    protected void startShard() {
        super.startShard();

        String transactionId = this.getIntent().getStringExtra("transactionId");
        DebitTransactionShard.ShardCallback callback = new DebitTransactionShard.ShardCallback() {
            public final void onShardCompleted(DebitTransactionShard shard) {
                // runOnUiThread makes finish() run on the UI thread, whatever thread the shard's
                // cleanup runs on.
                runOnUiThread(new Runnable() {
                    public final void run() {
                        finish();
                    }
                });
            }
        };

        // An absent id means a new purchase; a present id continues an existing transaction.
        if (transactionId == null) {
            BillingItem billingItem = (BillingItem) this.getIntent().getSerializableExtra("item");
            String comment = this.getIntent().getStringExtra("comment");
            setShard(new DebitCreateTransactionShard(this, billingItem, comment, DebitImpl.getAnalyticsManager(), callback));
            // Without a valid session the shard only listens and starts from onRalnevanLogin.
            if (Ralnevan.__private.isSessionValid()) {
                DebitCreateTransactionShard shard = (DebitCreateTransactionShard) getShard();
                shard.advance();
            } else {
                RalnevanState.addLifeCycleListener(getShard());
            }
        } else {
            setShard(new DebitContinueTransactionShard(this, transactionId, DebitImpl.getAnalyticsManager(), callback));
            if (Ralnevan.__private.isSessionValid()) {
                DebitContinueTransactionShard shard = (DebitContinueTransactionShard) getShard();
                shard.resume();
            } else {
                RalnevanState.addLifeCycleListener(getShard());
            }
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
    }
}
