/*
 * Opens a user profile in a web view drawer and passes its outcome to a handler. It picks the URL
 * and builds an options JSON object holding the user id, plus an upgrade flag when needed. It then
 * registers a result callback under a fresh random request id and launches the web view with that
 * same id, so the result is routed back to this handler.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.ui.webview.SitemapManager;
import com.ralnevan.us.android.data.MBUUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfileLauncher {
    public static void open(Activity activity, MBUUser user, boolean isCurrentUser, String url, final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler handler) {
        // A blank or whitespace-only URL counts as none, like null, so the sitemap default below
        // is used.
        if((url != null) && url.trim().length() <= 0) {
            url = null;
        }

        HashMap options = new HashMap();
        String requestId = UUID.randomUUID().toString();
        // The current user with grade below 2 gets the upgrade page and an UPGRADE_EXPERIENCE
        // option; grade 2 or above gets their own profile page. Anyone else gets the other-user
        // page. A given URL always wins, though the upgrade option is still added.
        if(isCurrentUser) {
            if(user.getGrade() < 2) {
                if(url == null) {
                    url = SitemapManager.upgradeUserExperience;
                }

                options.put("UPGRADE_EXPERIENCE", "upgradeChrome");
            }
            else if(url == null) {
                url = SitemapManager.currentUserProfileExperience;
            }
        }
        else if(url == null) {
            url = SitemapManager.otherUserProfileExperience;
        }

        options.put("userId", user.getId());
        JSONObject json = new JSONObject();
        // If a put fails, the error is logged and the launch goes on with whatever keys were
        // already copied.
        try {
            Iterator iterator = options.keySet().iterator();
            while(iterator.hasNext()) {
                Object key = iterator.next();
                json.put(((String)key), options.get(key));
            }
        }
        catch(JSONException e) {
            Logger.error("com.ralnevan.ww.android.social.ui.USUserProfileTabActivity", "Error creating options json", e);
        }

        // The callback is keyed by the same requestId that is passed to launch below.
        RalnevanWebViewActivity.listenForResult(requestId, new RalnevanWebViewActivity.ResultCallback() {
            @Override
            public void onResult(DismissableAPIStatus status, int code, String message) {
                switch(status) {
                    case success:
                    // Success and dismiss both end in onDismiss, and error becomes a ServerError
                    // carrying the reported code and message. Any other status calls nothing on
                    // the handler.
                    case dismiss: {
                        handler.onDismiss();
                        break;
                    }
                    case error: {
                        handler.onError(new ServerError(code, message));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
        // The drawer is opened with its chrome shown and with dismissal disabled.
        RalnevanWebViewActivity.launch(activity, new RalnevanWebViewConfig().withUrl(url).withPresentationMode(RalnevanWebViewExperience.PresentationMode.Drawer).withOptions(json).disableDismissable().withShowChrome(true), requestId);
    }
}
