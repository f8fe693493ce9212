package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebView;

import java.util.List;

import org.json.JSONObject;

/**
 * The contracts between a web view arch (the part that owns the web view and presents
 * experiences in it, see ClassicWebViewArch) and the shard that hosts it.
 */
public final class RalnevanWebViewArchFactory {

    private RalnevanWebViewArchFactory() {
    }

    /**
     * What a presentation did, as told to the {@link ArchListener}.
     */
    public static enum PresentedState {
        PresentedExperienceAndTab, PresentedTabInCurrentExperience, RestoredWebView;
    }

    /**
     * What the arch and the sitemap download ask of the host: progress and closing the window.
     */
    public static interface ArchCallback {
        public void startProgress(int progress);

        public void updateProgress(int progress);

        public void setProgressMessage(String message);

        public void hideProgress();

        /**
         * @param result the result to broadcast, or null for a dismiss result
         */
        public void dismissWindow(List<String> result);

        public void quitApplication(Activity activity);
    }

    /**
     * Told of the end of each presentation.
     */
    public static interface ArchListener {
        public void onPresented(PresentedState presentedState, RalnevanWebView webView, Experience experience,
                JSONObject experienceOptions, Tab tab, JSONObject tabOptions, Tab lastTab);

        public void onError(Error error);
    }

    /**
     * An arch: it owns the web view, presents experiences and tabs in it, and handles back and
     * exit.
     */
    public static interface ArchContract {
        public void onCreate(Bundle savedInstanceState, Activity activity, RalnevanWebViewConfig config,
                ArchListener listener, ArchCallback callback);

        public void onSaveInstanceState(Bundle outState);

        public void onFinish();

        public void presentExperience(Activity activity, String experienceName);

        public void presentExperience(Activity activity, String experienceName, JSONObject options);

        public void presentTab(Activity activity, String tabName, JSONObject options);

        public void presentExperienceWithTab(Activity activity, String experienceName, JSONObject experienceOptions,
                String tabName, JSONObject tabOptions);

        public void popExperience();

        /**
         * @return true when the back key was handled
         */
        public boolean goBack();

        /**
         * @return true when the document takes over the exit, false when the caller should dismiss
         */
        public boolean exitWebView(boolean clientHandling);

        public void dismissWindow(List<String> sourceList);

        public void quitApplication(Activity activity);

        public void reloadDocument();

        public RalnevanWebView getWebView();

        public Experience getCurrentExperience();

        public RalnevanWebViewDocumentLoader getDocumentLoader();
    }
}
