/*
 * Opens the player inviter page in the web view activity and reports how it ended. A random
 * request id links the result listener to the launched page, and the page's three-way status is
 * mapped onto the callback's success, cancel or error.
 */
package com.ralnevan.ww.android.social;

import android.app.Activity;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.ui.webview.SitemapManager;

import java.util.UUID;

/**
 * Social screens that the sitemap's pages open from the tunnel.
 */
public final class Service {

    public interface IOpenPlayerInviterCallback {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    /**
     * Shows the sitemap's player inviter experience. A page that closes with success reports
     * success, a dismissed one cancel, a failed one its error.
     */
    public static void openPlayerInviter(Activity activity, final IOpenPlayerInviterCallback callback) {
        // A fresh UUID per call keeps the results of separate openings apart.
        String requestId = UUID.randomUUID().toString();
        // The listener is registered under the id before the activity is launched with that same
        // id.
        RalnevanWebViewActivity.listenForResult(requestId, new RalnevanWebViewActivity.ResultCallback() {
            @Override
            public void onResult(DismissableAPIStatus status, int code, String message) {
                if (status == DismissableAPIStatus.error) {
                    callback.onComplete(CancelableAPIStatus.error, new ServerError(code, message));
                } else {
                    // Any status other than error or success becomes cancel, with no error.
                    callback.onComplete(status == DismissableAPIStatus.success ? CancelableAPIStatus.success
                            : CancelableAPIStatus.cancel, null);
                }
            }
        });
        // Shown as a drawer with the chrome visible.
        RalnevanWebViewActivity.launch(activity, new RalnevanWebViewConfig()
                .withUrl(SitemapManager.ralnevanPlayerInviterExperience)
                .withPresentationMode(RalnevanWebViewExperience.PresentationMode.Drawer).withShowChrome(true), requestId);
    }
}
