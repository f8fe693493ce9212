package com.ralnevan.global.android.webview;

import android.text.TextUtils;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.logging.Logger;

import java.util.Locale;

/**
 * Constructs webview URLs for various webpages, depending on the current server mode and language.
 */
public final class WebviewUrlBuilder
{
    public static String getBaseUrl() {
        return "http://" + Ralnevan.getInstance().getServerMode().getWebviewUrl(RalnevanImpl.RalnevanState.getContext()) + "/android/4/";
    }

    public static String getLocalizedBaseUrl() {
        return getBaseUrl() + getLanguage() + "/";
    }

    public static String getSitemapUrl() {
        return getBaseUrl() + getLanguage() + "/sitemap.json";
    }

    /**
     * Returns the two-letter web format language of the web page based on the device
     * locale. If the device locale is not supported by the build, returns en.
     * @return the two-letter web format language
     */
    private static String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        String[] languages = TextUtils.split(RalnevanImpl.RalnevanState.getContext().getString(RalnevanResource.getStringId("ralnevan_supportedLanguages")), " ");
        boolean match = false;
        for (String supported : languages) {
            if (supported.equals(language)) {
                match = true;
                break;
            }
        }
        if (!match) {
            Logger.error("WebviewUrlBuilder", "Locale " + language + " not supported");
            language = "en";
        }
        return language;
    }
}
