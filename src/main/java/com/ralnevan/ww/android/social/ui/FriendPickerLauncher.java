/*
 * Runs a friend-picking flow: it shows a progress dialog and asks People.getFriends for the given
 * user's friends. It then either launches USFriendPickerActivity or, when the list is empty, shows
 * a notice. Results travel as local broadcasts on USFriendPickerActivity.getResultAction() plus
 * ".Result", tagged with responseId. This class sends such broadcasts itself for error and dismiss
 * outcomes, and registers a receiver that calls the ResultListener when the id matches. start
 * drives the flow directly through onActivityCreated, while the lifecycle overrides refresh the
 * activity and tidy the dialog.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.ui.AbstractActivityLifeCycleListener;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import java.util.List;

public final class FriendPickerLauncher extends AbstractActivityLifeCycleListener {
    private Activity activity;
    private String userId;
    private int maxFriends;
    /**
     * Ties broadcasts to this request; it is passed to the picker activity as an extra and put on
     * every result this class sends.
     */
    private String responseId;
    private ResultListener listener;
    private ProgressDialogFragment progressDialog;

    public FriendPickerLauncher(Activity activity, String userId, int maxFriends, String responseId, ResultListener listener) {
        super();
        this.activity = activity;
        this.userId = userId;
        this.maxFriends = maxFriends;
        this.responseId = responseId;
        this.listener = listener;
    }

    public void start() {
        // Runs the whole flow at once with a null bundle, without waiting for a lifecycle
        // callback.
        this.onActivityCreated(null);
    }

    @Override
    public void onCreatedWithoutNetwork(Activity activity) {
        // Reports NETWORK_UNAVAILABLE through the same broadcast path as any other error.
        this.sendResult(new Error(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    public void onBuild(Bundle bundle, Activity activity) {
        // Replaces the stored activity, so later dialogs, broadcasts and the picker launch use the
        // newest one.
        this.activity = activity;
    }

    @Override
    public void onActivityDestroyed() {
        super.onActivityDestroyed();
        // Dismissed with state loss allowed because the activity may already have saved its state;
        // a hidden or detached dialog is left alone.
        if((this.progressDialog != null) && (this.progressDialog.isAdded()) && !this.progressDialog.isHidden()) {
            this.progressDialog.dismissAllowingStateLoss();
        }
    }

    private void sendResult(Error error) {
        // The result carries resultType ERROR with the error as a parcelable extra, or DISMISS
        // when error is null.
        Intent intent = new Intent(USFriendPickerActivity.getResultAction() + ".Result").putExtra("responseId", this.responseId);
        if(error != null) {
            intent.putExtra("resultType", USFriendPickerActivity.ResultType.ERROR).putExtra("error", ((Parcelable)error));
        }
        else {
            intent.putExtra("resultType", USFriendPickerActivity.ResultType.DISMISS);
        }

        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
        // The progress dialog is closed after every result this class sends, so it does not
        // outlive an error or a dismissal.
        if((this.progressDialog != null) && (this.progressDialog.isAdded())) {
            this.progressDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        IntentFilter filter = new IntentFilter(USFriendPickerActivity.getResultAction() + ".Result");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String receivedResponseId = (String) intent.getExtras().get("responseId");
                // The receiver unregisters itself on the first broadcast it gets, even one with
                // another response id, so each registration handles at most one result.
                LocalBroadcastManager.getInstance(RalnevanState.getContext()).unregisterReceiver(this);
                // The listener runs only for this launcher's response id and is not told the
                // result type.
                if((receivedResponseId != null) && (receivedResponseId.equals(FriendPickerLauncher.this.responseId)) && (FriendPickerLauncher.this.listener != null)) {
                    FriendPickerLauncher.this.listener.onResult();
                }
            }
        };

        // Registered before the friends request starts, so a result sent from its callback is
        // caught.
        LocalBroadcastManager.getInstance(RalnevanState.getContext()).registerReceiver(receiver, filter);
        // A new dialog is created on each call and replaces the reference that sendResult and
        // onActivityDestroyed dismiss.
        this.progressDialog = ProgressDialogFragment.newInstance();
        if(!this.progressDialog.isVisible()) {
            this.progressDialog.show(FragmentHelper.getFragmentManagerForActivity(this.activity), "PROGRESS");
        }

        People.getFriends(this.userId, 1, 0, new People.IGetFriendsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, Error error, List<User> users, int start, int total) {
                if(status == SimpleAPIStatus.success) {
                    // Only whether any user came back matters here. With at least one, the picker
                    // starts and the progress dialog stays until a result is sent or the activity
                    // is destroyed.
                    if(users.size() > 0) {
                        Intent intent = new Intent(FriendPickerLauncher.this.activity, USFriendPickerActivity.class);
                        intent.putExtra("maxFriendsToSelect", FriendPickerLauncher.this.maxFriends);
                        intent.putExtra("userId", FriendPickerLauncher.this.userId);
                        intent.putExtra("responseId", FriendPickerLauncher.this.responseId);
                        FriendPickerLauncher.this.activity.startActivity(intent);
                    }
                    else {
                        // The alert is built on the UI thread because this callback is not
                        // guaranteed to run there.
                        FriendPickerLauncher.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(FriendPickerLauncher.this.activity).setMessage(RalnevanResource.getStringId("ralnevan_coming_soon")).setPositiveButton(RalnevanResource.getStringId("ralnevan_ok"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both send a dismiss result, so the
                                        // listener still hears back when there are no friends to
                                        // pick.
                                        FriendPickerLauncher.this.sendResult(null);
                                    }
                                }
                                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        FriendPickerLauncher.this.sendResult(null);
                                    }
                                }).show();
                            }
                        });
                    }

                    // Keeps both success branches from falling through to the error result below.
                    return;
                }

                // Any status other than success sends its error. If that error is null, the result
                // is reported as a dismissal.
                FriendPickerLauncher.this.sendResult(error);
            }
        });
    }

    public interface ResultListener {
        void onResult();
    }

}
