package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.Logger;

/**
 * Activity that forwards the incoming intent to the application's launch activity.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends the launch intent through the same path as later intents, so the first
        // notification tap is handled as well.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            super.onNewIntent(intent);
            Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // SINGLE_TOP lets a launch activity already on top receive the extras through
            // onNewIntent instead of a second copy being stacked.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Copies every extra, including "__ralnevan_intent", which NotificationActivityShard
            // reads to build the analytics event.
            mainIntent.putExtras(intent);

            // Restore Ralnevan if needed so that the analytics event can be fired.
            if (!Ralnevan.isInitialized()) {
                try {
                    // A failed restore is only logged. The app is still launched, but the event
                    // may find no event session.
                    RalnevanState.initializeFromSavedParams(getApplicationContext());
                } catch(Exception e) {
                    Logger.error("NotificationActivity", "Could not initialize Ralnevan. Therefore an analytics event could not be fired.");
                }
            }

            //send analytics event
            NotificationActivityShard notificationActivityShard = new NotificationActivityShard();
            notificationActivityShard.onNewIntent(mainIntent);

            startActivity(mainIntent);
            // Finishing keeps this forwarding activity out of the back stack.
            finish();
        } else {
            Logger.error("NotificationActivity", "Received empty intent");
        }
    }
}
