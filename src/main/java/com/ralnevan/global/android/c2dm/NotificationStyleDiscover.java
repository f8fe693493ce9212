package com.ralnevan.global.android.c2dm;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Finds the text colours of the platform's notifications, so that a custom notification layout
 * reads like the others: the title's and the text's colour of the status bar's event content.
 */
public final class NotificationStyleDiscover {
    private final int titleColor;
    private final int textColor;

    public NotificationStyleDiscover(Context context) {
        this.titleColor = textColor(context, android.R.style.TextAppearance_StatusBar_EventContent_Title);
        this.textColor = textColor(context, android.R.style.TextAppearance_StatusBar_EventContent);
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getTextColor() {
        return textColor;
    }

    private static int textColor(Context context, int textAppearance) {
        TypedArray attributes = context.obtainStyledAttributes(textAppearance, new int[] { android.R.attr.textColor });
        try {
            return attributes.getColor(0, Color.BLACK);
        } finally {
            attributes.recycle();
        }
    }
}
