package com.ralnevan.ww.android.ui.mobageweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

    /** The activity the page's tunnel messages act on; null for the context constructor. */
    private Activity tunnelClient = null;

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

    /**
     * Constructor for the sitemap web views: the clients are set, and the activity is kept as
     * the tunnel client.
     *
     * @param activity
     *            the activity that hosts the web view
     * @param client
     *            the WebViewClient, which reads the page's bridge messages
     * @param chromeClient
     *            the WebChromeClient, which reports the load progress
     */
    public RalnevanWebView(final Activity activity, final WebViewClient client, final WebChromeClient chromeClient) {
        this(activity);
        this.tunnelClient = activity;
        setWebViewClient(client);
        setWebChromeClient(chromeClient);
    }

    /**
     * @return the activity the page's tunnel messages act on
     */
    public Activity getTunnelClient() {
        return tunnelClient;
    }

    /**
     * Runs a script in the loaded page.
     *
     * @param script
     *            JavaScript statements
     */
    public void injectScript(final String script) {
        Logger.verbose(TAG, "injectScript: " + script);
        loadUrl("javascript:" + script);
    }
}
