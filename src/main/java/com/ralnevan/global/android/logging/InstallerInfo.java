package com.ralnevan.global.android.logging;

import android.content.Context;

/**
 * Tells which store installed the app.
 */
public final class InstallerInfo {
    private InstallerInfo() {
    }

    /**
     * Returns the package name of the app that installed this app, or null when it was not
     * installed through a store (for example, installed with adb).
     */
    public static String getInstallerPackageName(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
}
