/*
 * Shuts the bank down whenever its dialog is dismissed, by any path including a touch outside:
 * stops analytics, broadcasts DISMISS with responseId, unbinds billing, drops the progress dialog,
 * then notifies the optional listener.
 */
package com.ralnevan.ww.android.bank.ui;

import android.content.DialogInterface;

import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

final class DismissListener implements DialogInterface.OnDismissListener {
    final BankActivityShard shard;

    DismissListener(BankActivityShard bankActivityShard) {
        this.shard = bankActivityShard;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.shard.analyticsManager.stop();
        this.shard.sendResult(USFriendPickerActivity.ResultType.DISMISS);
        this.shard.purchaseCoordinator.unbindFromBillingService();
        this.shard.dismissProgress();
        if (this.shard.dismissListener != null) {
            this.shard.dismissListener.onDismissed();
        }
    }
}
