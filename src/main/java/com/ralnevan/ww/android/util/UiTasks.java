package com.ralnevan.ww.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A message to show to the user from any thread: execute() posts it to the UI thread, where it
 * is shown as a toast.
 */
public final class UiTasks implements Runnable {
    private final Context context;
    private final CharSequence text;

    private UiTasks(Context context, CharSequence text) {
        this.context = context;
        this.text = text;
    }

    public static UiTasks create(Context context, CharSequence text) {
        return new UiTasks(context, text);
    }

    public static UiTasks create(Context context, int resId) {
        return new UiTasks(context, context.getString(resId));
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(this);
    }

    @Override
    public void run() {
        ToastMessage.makeText(context, text).show();
    }
}
