package com.ralnevan.global.android.bank;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the bank's messages to the user.
 */
public final class RalnevanMessageManager {
    private RalnevanMessageManager() {
    }

    /** Shows the message as a long toast on the main thread; callable from any thread. */
    public static void showToast(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
