/*
 * Gates an activity's creation on SDK restoration and, when asked, on network availability.
 * onCreateChecked first lets RalnevanActivity.ensureInitialized restore the SDK from saved state.
 * If that succeeds, it either reports a network error and closes the activity, or hands control
 * back through IOnCreateCallback.onReady. Both RalnevanActivity and RalnevanTabActivity route
 * their onCreate through this path.
 */
package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.Notifier;

@PrivateAPI
public class ActivityNetworkChecker
{
    public void showNetworkError(Activity activity) {
        // The action is the activity's class name plus ".Result", so only receivers listening for
        // this activity's results get the ERROR outcome.
        Intent result = new Intent(activity.getClass().getName() + ".Result");
        result.putExtra("resultType", USFriendPickerActivity.ResultType.ERROR);
        result.putExtra("error", (Parcelable) new com.ralnevan.global.android.lang.Error(ErrorMap.NETWORK_UNAVAILABLE));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(result);

        Activity parent = activity.getParent();
        int errorMessageId = RalnevanResource.getStringId("ralnevan_no_network_message");
        // The notice is shown on the parent when the activity is embedded in another, such as a
        // tab host, and otherwise on the activity itself.
        Notifier.create(parent != null ? parent : activity, errorMessageId).show();
        activity.finish();
    }

    @PrivateAPI
    public interface IOnCreateCallback {
        void onReady(Bundle savedInstanceState);
    }

    public final void onCreateChecked(Activity activity, boolean checkNetwork, Bundle savedInstanceState, IOnCreateCallback callback) {
        // A false result means a relaunch has already been started, so neither the error nor the
        // callback runs.
        if (RalnevanActivity.ensureInitialized(activity, savedInstanceState)) {
            // The network is checked only once the SDK reports itself initialized; with
            // checkNetwork false the callback always runs.
            if (checkNetwork && Ralnevan.isInitialized() && !RalnevanImpl.RalnevanState.hasNetwork()) {
                showNetworkError(activity);
            } else {
                callback.onReady(savedInstanceState);
            }
        }
    }
}
