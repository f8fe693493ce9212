package com.ralnevan.ww.android.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Builds a plain system alert with a message and an OK button that closes it. The caller shows
 * it.
 */
public final class OSDialog {
    private OSDialog() {
    }

    public static AlertDialog create(Activity activity, int messageId) {
        return new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
