/*
 * Builds toasts that stay up for Toast.LENGTH_LONG, from text or a string resource id, without
 * showing them; UiTasks.run and ToastHelper.create both go through makeText(text).
 */
package com.ralnevan.ww.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the SDK's informational toasts. The caller shows them.
 */
public final class ToastMessage {
    private ToastMessage() {
    }

    public static Toast makeText(Context context, CharSequence text) {
        return Toast.makeText(context, text, Toast.LENGTH_LONG);
    }

    public static Toast makeText(Context context, int resId) {
        return Toast.makeText(context, resId, Toast.LENGTH_LONG);
    }
}
