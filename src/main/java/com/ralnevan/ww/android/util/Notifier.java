package com.ralnevan.ww.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds a notice that stays on screen after the activity that raised it has finished. The caller
 * shows it.
 */
public final class Notifier {
    private Notifier() {
    }

    public static Toast create(Context context, int resId) {
        return ToastMessage.makeText(context, resId);
    }
}
