package com.ralnevan.ww.android.ui.mobageweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralnevan.global.android.logging.Logger;

/**
 * Implementation of WebView.
 * <p/>
 * This class will manage setting of WebView.
 * </p>
 */
@SuppressLint("ViewConstructor")
public class RalnevanWebView extends WebView {

    private static final String TAG = RalnevanWebView.class.getSimpleName();
    /**
     * Constructor.
     *
     * @param context
     *            application context
     *            <p/>
     *            This class will manages
     *            <p/>
     *            - Cookie
     *            <p/>
     *            - Javascript options
     *            <p/>
     *            - Scroll bars
     *            </p>
     */
    public RalnevanWebView(final Context context) {
        super(context);

        // Start synchronize cookie.
        CookieSyncManager.createInstance(getContext());
        CookieSyncManager.getInstance().startSync();

        // Set overlay mode.
        setVerticalScrollbarOverlay(true);

        // Set Javascript setting.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setLightTouchEnabled(true);

        // For accessing latest localStorage.
        getSettings().setDomStorageEnabled(true);

        // Don't show scroll bars.
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // Set user-agent
        String userAgent = "WebKit Android / " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE + " / " + Build.MODEL;
        Logger.debug(TAG, "userAgent: " + userAgent);
        getSettings().setUserAgentString(userAgent);

        // Set background to transparent.
        setBackgroundColor(0x00000000);
    }
}
