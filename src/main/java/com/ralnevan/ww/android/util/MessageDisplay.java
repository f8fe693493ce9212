package com.ralnevan.ww.android.util;

import android.app.Activity;

/**
 * Shows a message from the server to the user, from any thread.
 */
public final class MessageDisplay {
    private MessageDisplay() {
    }

    public static void show(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastMessage.makeText(activity, message).show();
            }
        });
    }
}
