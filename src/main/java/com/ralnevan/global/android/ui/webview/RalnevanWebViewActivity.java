/*
 * Runs a web-view shard either inside a caller's activity that already has an
 * ActivityLifeCycleEmitter or inside this activity, started for the purpose. The host path hands
 * config and response id straight to the shard. The own-activity path sends them as intent extras
 * that onCreateShards reads back. Either way the latest shard is kept in the static currentShard.
 * Results travel separately: listenForResult registers a local broadcast receiver that waits for
 * the shard's result action with a matching response id and turns its string array into a
 * DismissableAPIStatus callback.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.global.android.ui.ShardHostActivity;

import java.util.ArrayList;

/**
 * Hosts a RalnevanWebViewActivityShard. launch either attaches a shard to an existing host activity
 * or starts this activity to hold one.
 */
public class RalnevanWebViewActivity extends ShardHostActivity {
    /**
     * Overwritten by each launch into a host activity and by each onCreateShards; cleared only
     * when this activity finishes after a result.
     */
    private static RalnevanWebViewActivityShard currentShard = null;

    /** Told of the shard's creation and result when it runs in a host activity; none is set here. */
    private static RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback hostCallback = null;

    /** Interface after receiving an event */
    public static interface ResultCallback {
        /**
         * response_code and response_msg carry data only for error; success and dismiss pass 0 and
         * null.
         */
        public void onResult(DismissableAPIStatus status, int response_code, String response_msg);
    }

    /**
     * response_id must match the id given to listenForResult for the caller's callback to receive
     * this experience's result.
     */
    public static void launch(final Activity activity, final RalnevanWebViewConfig config, final String response_id) {
        final ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
        // A non-null emitter means the caller's activity can host shards, so no new activity is
        // started.
        if (emitter != null) {
            Logger.info("RalnevanWebViewActivity", "Creating Ralnevan WebView in host activity.");
            // The one-element array lets the anonymous callback reach the shard created in this
            // same statement, and that exact shard rather than whatever currentShard points to
            // later.
            final RalnevanWebViewActivityShard[] shard = new RalnevanWebViewActivityShard[1];
            shard[0] = currentShard = new RalnevanWebViewActivityShard(activity, config, response_id, new RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback() {
                @Override
                public void onCreated() {
                    if (null != hostCallback) hostCallback.onCreated();
                }

                @Override
                public void onResultDelivered() {
                    if (null != hostCallback) hostCallback.onResultDelivered();
                    // Detaches this shard from the host's lifecycle events once its result is
                    // delivered; the host activity itself keeps running.
                    emitter.removeListener(shard[0]);
                }
            });
            // Building is requested before the shard is registered for the host's lifecycle
            // events.
            currentShard.buildOnUiThread();
            emitter.addListener(currentShard);
        } else {
            Logger.info("RalnevanWebViewActivity", "Creating Ralnevan WebView in our own activity.");
            Intent i = new Intent(activity, RalnevanWebViewActivity.class);
            // Read back with getStringExtra under the same key in onCreateShards.
            i.putExtra("response_id", response_id);
            // The config travels as a Parcelable and is rebuilt through
            // RalnevanWebViewConfig.CREATOR in onCreateShards.
            i.putExtra("webview_config", config);
            
            activity.startActivity(i);
        }
    }

    /**
     * Rebuilds the shard from the extras launch put on the intent; a config absent from the intent
     * reaches the shard as null.
     */
    @Override
    protected void onCreateShards() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onCreate()");

        final RalnevanWebViewActivity activity = this;

        Intent mIntent = getIntent();
        RalnevanWebViewConfig c = mIntent.getParcelableExtra("webview_config");
        String response_id = mIntent.getStringExtra("response_id");

        currentShard = new RalnevanWebViewActivityShard(this, c, response_id, new RalnevanWebViewActivityShard.IRalnevanWebViewShardCallback() {
            @Override
            public void onCreated() {
                Logger.verbose("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onCreate()");
                // Passing 0 for both animations removes the transition on entry.
                overridePendingTransition(0, 0);
            }
            @Override
            public void onResultDelivered() {
                //make sure that we don't try and finish an activity that is already finishing
                if (!((Activity)activity).isFinishing()) {
                    Logger.verbose("RalnevanWebViewActivity", "IRalnevanWebViewShardCallback onFinish()");
                    // Closes the activity once the result has gone out; the zero transition
                    // suppresses the exit animation, and currentShard is cleared so the finished
                    // shard is no longer referenced.
                    finish();
                    overridePendingTransition(0, 0);
                    currentShard = null;
                }
            }
        });

        this.addShard(currentShard);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.verbose("RalnevanWebViewActivity", "RalnevanWebViewActivity onSaveInstanceState()");

        super.onSaveInstanceState(outState);
        // Adds one boolean only when nothing else was saved, so the saved bundle is never empty.
        if (outState.isEmpty()){
            outState.putBoolean("PleaseMagicallyFixAllBuggedAndroids", true);
        }
    }

    /**
     * These lifecycle overrides only log and then defer to the superclass.
     */
    @Override
    public void onResume() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onResume()");

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onBackPressed()");

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onPause()");

        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onStop()");

        super.onStop();
    }

    @Override
    public void onStart() {
        Logger.info("RalnevanWebViewActivity", "RalnevanWebViewActivity onStart()");

        super.onStart();
    }

    /**
     * Each call registers a new receiver. It reacts only to the first broadcast whose responseId
     * equals responseId and then unregisters itself, while broadcasts for other ids leave it
     * registered.
     */
    public static void listenForResult(final String responseId, final ResultCallback callback) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RalnevanWebViewActivityShard.getResultAction());

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String sentId = intent.getStringExtra("responseId");
                if (sentId != null && sentId.equals(responseId)) {
                    Logger.verbose("RalnevanWebViewActivity", "Received broadcast result for " + responseId);

                    ArrayList<String> responseParams = intent.getStringArrayListExtra("array");

                    // -1 stands for no status, so a missing or empty array maps to dismiss;
                    // otherwise the first entry is an ordinal into DismissableAPIStatus.values(),
                    // where "0" selects the first constant.
                    int statusCode = -1;
                    if(responseParams != null && responseParams.size() > 0){
                        statusCode = Integer.parseInt(responseParams.get(0));
                    }

                    //translate to API enum
                    DismissableAPIStatus result = statusCode != -1 ? DismissableAPIStatus.values()[statusCode] : DismissableAPIStatus.dismiss;

                    switch (result) {
                        case success:
                            Logger.verbose("RalnevanWebViewActivity", "Success!");
                            callback.onResult(DismissableAPIStatus.success, 0, null);
                            break;
                        case error:
                            // For error the array is laid out as [status, description, code], and
                            // absent entries default to an empty description and code "-1". For
                            // example, description "timeout" with code "42" gives onResult(error,
                            // 42, "timeout").
                            String error_desc = "";
                            if(responseParams != null && responseParams.size() > 1){
                            	error_desc = responseParams.get(1);
                            }
                            
                            String error_code = "-1";
                            if(responseParams != null && responseParams.size() > 2){
                            	error_code = responseParams.get(2);
                            }
                            Logger.verbose("RalnevanWebViewActivity", "Failure!");
                            Logger.verbose("RalnevanWebViewActivity", "   Error code: " + error_code);
                            Logger.verbose("RalnevanWebViewActivity", "   Error desc: " + error_desc);

                            int error_code_int = -1;

                            //convert to int (will throw an exception with bad values)
                            try {
                                // A non-numeric code such as "abc" is logged and leaves
                                // error_code_int at -1.
                                error_code_int = Integer.parseInt(error_code);
                            } catch (NumberFormatException nfe) {
                                Logger.error("RalnevanWebViewActivity", "Web view sent an error code we didn't expect! (" + error_code + ")");
                            }

                            callback.onResult(DismissableAPIStatus.error, error_code_int, error_desc);
                            break;
                        // Any other status, dismiss included, reports dismiss with 0 and null.
                        default:
                            callback.onResult(DismissableAPIStatus.dismiss, 0, null);
                            break;
                    }

                    // we're done, so unregister the receiver
                    LocalBroadcastManager.getInstance(RalnevanState.getContext()).unregisterReceiver(this);
                }
            }
        };

        // Register the receiver against the context
        LocalBroadcastManager.getInstance(RalnevanState.getContext()).registerReceiver(receiver, filter);
    }

}
