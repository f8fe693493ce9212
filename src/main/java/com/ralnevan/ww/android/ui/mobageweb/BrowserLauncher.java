/*
 * Opens a URL from a bridge call's parameter map in any activity that can view it, and reports the
 * outcome as two strings: an HTTP-style status, then a JSON body. The web view client sends both
 * launchApp and launchStore here and writes the pair back into the page.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Browser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the URL passed from RalnevanWeb in a matching activity.
 */
public final class BrowserLauncher {
    static ArrayList<String> launchBrowser(final Activity activity,
                                           final HashMap<String, String> param) throws JSONException {
        // Get URL
        String urlStr = param.get("url");

        String statusStr = null;
        JSONObject jsonObject = new JSONObject();
        // A missing url key gives "500" with an error message; in the other cases the JSON body
        // stays {}.
        if (null == urlStr) {
            // URL is missing.
            statusStr = "500";
            jsonObject.put("error", "URL is missing");
        } else {
            // URL is existed.
            // Launch browser.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
            // The status is 1 when at least one default-category activity resolves the intent, so
            // a device with no handler gets "404" and no activity is started.
            int status = activity.getPackageManager()
                    .queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY)
                    .size() > 0 ? 1 : 0;
            if (0 != status) {
                activity.startActivity(intent);
            }
            statusStr = 0 == status ? "404" : "200";
        }
        ArrayList<String> output = new ArrayList<String>(2);

        output.add(0, statusStr);
        output.add(1, jsonObject.toString());

        return output;
    }
}
