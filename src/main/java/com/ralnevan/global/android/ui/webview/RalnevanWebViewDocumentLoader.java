package com.ralnevan.global.android.ui.webview;

import android.app.Activity;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.PingUrlResult;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebView;

/**
 * Loads the documents of tabs into the web view, one at a time. A tab's URL is first checked with
 * {@link RalnevanWebViewUtils#pingUrl} off the UI thread, then loaded; the load ends when the web
 * view reports progress 100, or fails on a page or script error. The host is kept informed through
 * its {@link ArchCallback}.
 */
final class RalnevanWebViewDocumentLoader {

    /**
     * Told once how a load ended.
     */
    public static interface LoadCallback {
        public void onLoaded();

        public void onError(Error e);
    }

    public static enum Status {
        Idle, Loading, Loaded, Failed;
    }

    private static final String TAG = "RalnevanWebViewDocumentLoader";

    private final RalnevanWebView webView;
    private Status status = Status.Idle;
    private boolean documentLoaded = false;
    private LoadCallback loadCallback = null;
    private ArchCallback archCallback = null;
    /** The URL check under way; replaced by a newer load and cleared by cancel. */
    private volatile Object pendingTask = null;

    public RalnevanWebViewDocumentLoader(RalnevanWebView webView) {
        this.webView = webView;
    }

    public final Status getStatus() {
        return status;
    }

    /**
     * @return true once a document has finished loading in the web view
     */
    public final boolean isDocumentLoaded() {
        return documentLoaded;
    }

    private void begin(LoadCallback callback, ArchCallback archCallback) {
        status = Status.Loading;
        pendingTask = null;
        this.loadCallback = callback;
        this.archCallback = archCallback;
        if (archCallback != null) {
            archCallback.startProgress(0);
            archCallback.setProgressMessage(RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_loading_experience")));
        }
    }

    /**
     * Checks the tab's URL, then loads it on the UI thread of the activity.
     */
    public final void loadTab(final Activity activity, final Tab tab, LoadCallback callback, ArchCallback archCallback) {
        begin(callback, archCallback);
        final String url = tab.getUrl();
        if (url == null) {
            Logger.error(TAG, "Tab " + tab.getName() + " has no URL!");
            fail(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
            return;
        }

        final Object task = new Object();
        pendingTask = task;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PingUrlResult result = RalnevanWebViewUtils.pingUrl(url);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingTask != task) {
                            Logger.info(TAG, "Load of " + url + " was cancelled.");
                            return;
                        }
                        pendingTask = null;
                        if (result.isSuccess()) {
                            Logger.info(TAG, "Loading " + url);
                            webView.loadUrl(url);
                        } else if (result.isNetworkFailure()) {
                            fail(new Error(ErrorMap.NETWORK_UNAVAILABLE));
                        } else if (result.isPingFailure()) {
                            fail(new Error(ErrorMap.INVALID_URL_RESPONSE));
                        } else {
                            fail(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Moves through the web view's history by index (negative goes back); the tab's URL is loaded
     * when the history does not reach that far.
     */
    public final void loadFromHistory(int index, Tab tab, LoadCallback callback, ArchCallback archCallback) {
        begin(callback, archCallback);
        if (webView.canGoBackOrForward(index)) {
            webView.goBackOrForward(index);
        } else if (tab != null && tab.getUrl() != null) {
            Logger.warn(TAG, "History does not reach " + index + ", loading " + tab.getUrl());
            webView.loadUrl(tab.getUrl());
        } else {
            fail(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
        }
    }

    public final void reload() {
        webView.reload();
    }

    /**
     * Drops the load under way; its callback is not told.
     */
    public final void cancel() {
        pendingTask = null;
        loadCallback = null;
        archCallback = null;
        if (status == Status.Loading) {
            status = Status.Idle;
        }
    }

    /**
     * Progress of the web view; 100 ends the load under way.
     */
    public final void onProgressChanged(int progress) {
        if (status != Status.Loading || pendingTask != null) {
            return;
        }
        if (archCallback != null) {
            archCallback.updateProgress(progress);
        }
        if (progress >= 100) {
            status = Status.Loaded;
            documentLoaded = true;
            final LoadCallback callback = end();
            if (callback != null) {
                callback.onLoaded();
            }
        }
    }

    public final void onReceivedError(int errorCode, String description) {
        Logger.error(TAG, "Web view error " + errorCode + ": " + description);
        if (status == Status.Loading) {
            fail(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
        }
    }

    /**
     * A script error reported while loading fails the load.
     */
    public final void onScriptError() {
        if (status == Status.Loading) {
            Logger.error(TAG, "Script error while loading document.");
            fail(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
        }
    }

    private LoadCallback end() {
        final LoadCallback callback = loadCallback;
        if (archCallback != null) {
            archCallback.hideProgress();
        }
        pendingTask = null;
        loadCallback = null;
        archCallback = null;
        return callback;
    }

    private void fail(Error error) {
        status = Status.Failed;
        final LoadCallback callback = end();
        if (callback != null) {
            callback.onError(error);
        }
    }
}
