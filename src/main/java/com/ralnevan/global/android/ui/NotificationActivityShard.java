package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.NotifyActionEvent;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the "__ralnevan_intent" bundle carried by a notification intent into one NotifyActionEvent.
 */
public final class NotificationActivityShard extends ActivityLifeCycleListener {

    private ActivityLifeCycleEmitter emitter;

    public NotificationActivityShard() {
        super();
    }

    /**
     * With an emitter, the shard removes itself after its first onNewIntent, so one registration
     * reports at most once.
     */
    public NotificationActivityShard(ActivityLifeCycleEmitter emitter) {
        super();
        this.emitter = emitter;
    }

    @Override
    public final void onActivityCreated(Bundle bundle, Activity activity) {
        // handle the intent the activity was created with
        super.onActivityCreated(bundle, activity);
        // The creation intent takes the same reporting path as later intents.
        onNewIntent(activity.getIntent());
    }

    /**
     * Reports an analytics event when the intent was sent from a notification.
     */
    @Override
    public final void onNewIntent(Intent intent) {
        final String tag = "NotificationActivityShard";

        super.onNewIntent(intent);
        // analytics call for messaging
        // try and to see if we can actually pull out the json we need here
        if (intent != null && intent.hasExtra("__ralnevan_intent")) {
            Bundle mData = intent.getBundleExtra("__ralnevan_intent");

            JSONObject data = new JSONObject();
            // Each bundle value is copied as is. A value JSONObject rejects is logged and skipped,
            // and the remaining keys are still copied.
            for (String key : mData.keySet()) {
                Object object = mData.get(key);
                try {
                    data.put(key, object);
                } catch (JSONException e) {
                    Logger.error(tag, "Received JSONException", e);
                }
            }

            try {
                // Alert precedence: the bundle's "alert", then "message", then the payload's
                // aps.alert. pcid comes from the bundle first, then from the payload.
                if (!data.has("alert") && data.has("message")) {
                    data.put("alert", data.get("message"));
                }

                // fall back to the payload for the alert and pcid
                if (mData.containsKey("payload")) {
                    // payload and aps are parsed from strings. A parse failure stops the remaining
                    // fallbacks, but the data gathered so far is still reported.
                    JSONObject payload = new JSONObject(mData.getString("payload"));
                    if (payload.has("aps")) {
                        JSONObject aps = new JSONObject(payload.getString("aps"));
                        if (!data.has("alert") && aps.has("alert")) {
                            data.put("alert", aps.get("alert"));
                        }
                    }
                    if (!data.has("pcid") && payload.has("pcid")) {
                        data.put("pcid", payload.get("pcid"));
                    }
                }
            } catch (JSONException e) {
                Logger.error(tag, "Received JSONException", e);
            }
            try {
                // Without an event session, nothing is reported and no error is logged.
                if (RalnevanState.getEventSession() != null) {
                    RalnevanState.getEventSession().report(new NotifyActionEvent(data));
                }
            } catch (IEventReporter.EventReportException ere) {
                Logger.error(tag, "Received EventReportException", ere);
            }
        }
        //if we have the reference to the emitter we should remove this so we only get one invoke
        if (emitter != null) emitter.removeListener(this);
    }
}
