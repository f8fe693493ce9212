package com.ralnevan.global.android.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.global.android.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * WebViewClient implementation that can intercept messages sent by the web
 * page via the bridge protocol and pass these messages back to the creator
 * of this class via a callback interface.
 */
final class BridgeWebViewClient extends WebViewClient
{
    /// A set of callbacks that the BridgeWebViewClient needs to perform.
    public static interface BridgeCallback
    {
        public void onBridgeMessage(final String message);
        public void onError(int errorCode, String description);
    }

    /// A reference to callbacks for message passing.
    private BridgeCallback callback = null;

    /**
     * Constructor

     * @param callback reference to a callback implementation.
     */
    public BridgeWebViewClient(final BridgeCallback callback)
    {
        // The null check throws before the constructor returns, so every other method can use
        // callback without checking it.
        this.callback = callback;
        if (callback == null)
        {
            throw new RuntimeException(
                    "Callback for RalnevanWebViewClient is null!");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        final String TAG = "RalnevanWebViewClient";
        Logger.verbose(TAG, "WebView request: " + url);
        // The scheme is the first colon-separated token. Matching below ignores case, so
        // MBG-BRIDGE or MAILTO are handled the same way.
        final StringTokenizer st = new StringTokenizer(url, ":");
        final String scheme = st.nextToken();
        boolean urlHandled = true;
        // Bridge URLs are always consumed here and never loaded by the WebView, even when decoding
        // fails.
        if ("mbg-bridge".equalsIgnoreCase(scheme)) {
            String msg = null;
            try
            {
                // Only the second colon-separated token is decoded, so an unescaped colon inside
                // the message cuts it short. The first three decoded characters are dropped; a
                // shorter or missing token, or a bad % escape, is caught below as a malformed
                // message.
                msg = URLDecoder.decode(st.nextToken(), "utf-8").substring(3);
            }
            catch (final UnsupportedEncodingException e)
            {
                Logger.error(TAG,"Unsupported encoding.");
                // The page router is unblocked on this path too, as after a delivered message, so
                // the page can still send the next one.
                view.loadUrl("javascript:Router.unblockLocationChange();");
                return urlHandled;
            }
            catch (final NoSuchElementException | IndexOutOfBoundsException
                    | IllegalArgumentException e)
            {
                Logger.error(TAG, "Malformed bridge message.");
                view.loadUrl("javascript:Router.unblockLocationChange();");
                return urlHandled;
            }
            Logger.verbose(TAG, "Ralnevan request with messages: " + msg);
            // Callback to the RalnevanWebView to pass the message onward
            callback.onBridgeMessage(msg);
            // Allow next message to be processed via the bridge
            view.loadUrl("javascript:Router.unblockLocationChange();");
        }
        else if ("mailto".equalsIgnoreCase(scheme))
        {
            // Returning false when no app can view the link leaves the WebView to load it itself.
            urlHandled = launchExternalViewer(view.getContext(), url);
        }
        else
        {
            urlHandled = super.shouldOverrideUrlLoading(view, url);
        }
        return urlHandled;
    }
    
    /**
     * Launches an external viewer for a given URI
     * 
     * @param appContext
     *            a valid context for the app
     * @param uriString
     *            a URI
     * @return true or false depending on whether an external viewer was able to
     *         be launched
     */
    static public boolean launchExternalViewer(
            final Context appContext,
            final String uriString)
    {
        final Intent i = new Intent("android.intent.action.VIEW",
                Uri.parse(uriString));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        // Tags the intent with this app's package so the browser can tell which app opened the
        // link.
        i.putExtra(Browser.EXTRA_APPLICATION_ID, appContext.getPackageName());
        boolean success = false;
        try
        {
            appContext.startActivity(i);
            success = true;
        }
        catch (final ActivityNotFoundException e)
        {
            // Ignore this error, but report success as false.
        }
        return success;
    }

    @Override
    public void onReceivedError(
            final WebView view,
            int errorCode,
            String description,
            String failingUrl)
    {
        // The callback hears about the error before the default handling runs.
        callback.onError(errorCode, description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
