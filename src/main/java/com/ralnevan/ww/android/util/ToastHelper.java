package com.ralnevan.ww.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the bank's error toasts. The caller shows them.
 */
public final class ToastHelper {
    private ToastHelper() {
    }

    public static Toast create(Context context, CharSequence text) {
        return ToastMessage.makeText(context, text);
    }
}
