package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.global.android.logging.Logger;

/**
 * Opens the link of a system message.
 */
public final class SystemMessageUtils {
    private static final String TAG = "SystemMessageUtils";

    private SystemMessageUtils() {
    }

    /**
     * The intent that views the message's link; linkType (e.g. "web") is only logged.
     */
    public static Intent getSystemMessageDetailIntent(String linkUrl, String linkType, Context context) {
        Logger.debug(TAG, "System message link (" + linkType + "): " + linkUrl);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
    }

    /** Starts the intent; when nothing can view the link, that is logged. */
    public static void viewSystemMessageLink(Activity activity, Intent intent, String linkUrl) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "Nothing can view the link " + linkUrl, e);
        }
    }
}
