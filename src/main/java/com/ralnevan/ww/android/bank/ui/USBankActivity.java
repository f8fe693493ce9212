package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.ShardHostActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;

/**
 * Hosts the bank storefront (BankActivityShard) and closes when it is dismissed. The shard reports
 * its end as the local broadcast RESULT, tagged with its response id; open() hands that to the
 * caller and then broadcasts SHARD_RESULT_RECEIVED with the same id, on which the shard may go on
 * (the sign-up offered after a purchase).
 */
public class USBankActivity extends ShardHostActivity {
    public static final String RESULT = "USBankActivity.Result";
    public static final String SHARD_RESULT_RECEIVED = "USBankActivity.ShardResultReceived";

    /**
     * Opens the bank. The handler hears onDismiss when it is closed, and NETWORK_UNAVAILABLE when
     * it ends for want of a network. A null analytics manager makes the bank use the default one.
     */
    public static void open(Activity activity, IBankAnalyticsManager analyticsManager,
            final IRalnevanHttpResponseHandler.OnDialogResponseHandler handler) {
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.unregisterReceiver(this);
                if (intent.getSerializableExtra("resultType") == USFriendPickerActivity.ResultType.ERROR) {
                    handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
                } else {
                    handler.onDismiss();
                }
                broadcasts.sendBroadcast(new Intent(SHARD_RESULT_RECEIVED).putExtra("responseId",
                        intent.getStringExtra("responseId")));
            }
        }, new IntentFilter(RESULT));
        activity.startActivity(new Intent(activity, USBankActivity.class).putExtra("analytics", analyticsManager));
    }

    @Override
    protected void onCreateShards() {
        super.onCreateShards();
        addShard(new BankActivityShard(this, getIntent(), new BankActivityShard.BankDismissListener() {
            @Override
            public void onDismissed() {
                finish();
            }
        }));
    }
}
