package com.ralnevan.ww.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the toasts of the social screens. The caller shows them.
 */
public final class RalnevanToast {
    private RalnevanToast() {
    }

    public static Toast makeText(Context context, CharSequence text) {
        return ToastMessage.makeText(context, text);
    }

    public static Toast makeText(Context context, int resId) {
        return ToastMessage.makeText(context, resId);
    }
}
