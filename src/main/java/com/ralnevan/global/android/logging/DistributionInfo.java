package com.ralnevan.global.android.logging;

import android.content.Context;

/**
 * Names the channel the app was distributed through.
 */
public final class DistributionInfo {
    private DistributionInfo() {
    }

    /**
     * Returns the installer's package name, or "" when no store installed the app.
     */
    public static String getDistributionName(Context context) {
        String installer = InstallerInfo.getInstallerPackageName(context);
        return installer != null ? installer : "";
    }
}
