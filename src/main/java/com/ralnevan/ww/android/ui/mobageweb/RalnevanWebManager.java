/*
 * Holds one shared web view in static fields, laid over an activity, and ties its life to a
 * completion callback. open stores the callback, then builds, hides and loads the view on the UI
 * thread. It also starts a timer that checks every 1.5 seconds for a finishing activity or a view
 * that has gone. close is reached from the page's closeWebView call, a load error or that timer.
 * It cancels the timer, runs the callback, removes and destroys the view and clears the shared
 * fields, so a later open can start again.
 */
package com.ralnevan.ww.android.ui.mobageweb;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of RalnevanWeb launching.
 * <p/>
 * This class will manage WebView in a container.
 * </p>
 */
public class RalnevanWebManager {
    private static final String TAG = RalnevanWebManager.class.getSimpleName();
    /**
     * The completion stored by the last successful open; close runs it once and then clears it.
     */
    private static Callback callback;
    private static RalnevanWebView webView;
    private static Timer timer;
    /**
     * Set by the timer when the host activity is finishing, so close skips detaching and
     * destroying the view.
     */
    private static boolean finished = false;
    /**
     * True from the moment open posts the build task until the UI thread has created the view. It
     * is volatile because the timer thread reads it.
     */
    private static volatile boolean creating = false;

    /**
     * Callback for when the RalnevanWebView is closed.
     */
    public interface Callback {
        /**
         * This method is called when the RalnevanWebView is closed.
         */
        public void onComplete();
    }

    /**
     * Definition for labels of RalnevanWeb actions.
     */
    public enum Action {
        TEST, PROMOTION, LOGIN;

        /**
         * Maps each constant to the action query value in the launch URL, for example PROMOTION
         * becomes "promotion".
         */
        static String getValue(final Action action) {
            if (action.equals(TEST)) {
                return "nativeTest";
            } else if (action.equals(PROMOTION)) {
                return "promotion";
            } else if (action.equals(LOGIN)) {
                return "login";
            }
            return "";
        }
    }

    /**
     * Opens RalnevanWebView at first.
     *
     * @param activity
     *            activity, ex. TopActivity.
     * @param action
     *            labels of RalnevanWeb actions, ex. Promotion UI.
     * @param completion
     *            Callback for when the RalnevanWebView is closed.
     */
    public synchronized static void open(final Activity activity,
                                         final Action action, final Callback completion) {
        // A view is already up, so the new completion is run at once and the running view and its
        // stored callback stay as they are.
        if (null != webView) {
            Logger.debug(TAG, "Already RalnevanWeb instance is running.");
            if (null != completion) {
                Logger.error(TAG, "Arealdy running Ralnevan UI.");
                Error err = new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING);
                DismissableAPIStatus dismissed = DismissableAPIStatus.error;
                completion.onComplete();
            }
        } else {
            callback = completion;
            // Raised before the UI task is posted, so the timer does not take the still-null view
            // as closed while it waits for construction.
            creating = true;
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Logger.debug(TAG, "Creating RalnevanWeb.");
                    finished = false;
                    // The view is built on the application context, while the activity is only the
                    // host for addContentView and the client.
                    webView = new RalnevanWebView(activity.getApplicationContext());
                    creating = false;
                    activity.addContentView(webView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                    webView.setWebViewClient(new RalnevanWebViewClient(activity));
                    // Starts hidden; the page shows it through the setForeground bridge call once
                    // it is ready.
                    webView.setVisibility(View.INVISIBLE);

                    // Call URL to access RalnevanWeb with GET parameters.
                    final String urlStr = "http://"
                            + RalnevanImpl.getInstance().getServerMode().getWebviewUrl(activity) + "/RalnevanWeb" + "?" + "action=" + Action.getValue(action)
                            + "";
                    Logger.debug(TAG, "launch url: " + urlStr);
                    webView.loadUrl(urlStr);
                }
            });
            Logger.debug(TAG, "Creating Timer for watching Activity instance.");
            //Clear timer if there is a timer instance
            if (timer != null) {
                timer.cancel();
                timer = null;

            }
            timer = new Timer();
            // The first check runs 1.5 seconds after open and repeats every 1.5 seconds until
            // close cancels this timer.
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    // When the activity is finishing, error 60002 is reported and finished keeps
                    // close from touching the view.
                    if (activity != null && activity.isFinishing()) {
                        // Activity already finished.
                        Logger.error(TAG, "Already Activity is finished.");
                        HashMap<String, String> hm = null;
                        finished = true;
                        // Close RalnevanWeb with an error.
                        hm = new HashMap<String, String>();
                        hm.put("error", "60002");
                        hm.put("status", "error");
                        close(hm);
                    } else if (!creating && null == webView) {
                        // Already closed.
                        Logger.error(TAG, "Already Ralnevan Web or Activity is null.");
                        // No build is pending and no view exists, so the view was already closed;
                        // close runs again with error 60002.
                        HashMap<String, String> hm = null;
                        hm = new HashMap<String, String>();
                        hm.put("error", "60002");
                        hm.put("status", "error");
                        close(hm);
                    }
                }
            }, 1500, 1500);
        }
    }

    /**
     * Closes RalnevanWebView from inside of the javascript or destroying
     * activity.
     *
     * @param errorInfo
     *            error map keeps information of result.
     *            <p/>
     *            This method destroys RalnevanWebView unless the activity
     *            has already finished.
     *            </p>
     */
    public static void close(HashMap<String, String> errorInfo) {
        // Cancelled first so the watcher stops polling while the shared fields are being reset.
        if (timer != null) {
            timer.cancel();
        }
        if (null != errorInfo) {
            String status = errorInfo.get("status");
            // The status value is read for "success", "dismiss" and "error"; any other value is
            // ignored, and a missing status counts as a failure.
            if (null != status) {
                if (status.equals("success")) {
                    // Success.
                    DismissableAPIStatus dismissed = DismissableAPIStatus.success;
                } else if (status.equals("dismiss")) {
                    // Dismissed dialog.
                    DismissableAPIStatus dismissed = DismissableAPIStatus.dismiss;
                } else if (status.equals("error")) {
                    // Error.
                    DismissableAPIStatus dismissed = DismissableAPIStatus.error;
                }
            } else {
                // Failure.
                DismissableAPIStatus dismissed = DismissableAPIStatus.error;
                Error err = new Error(ErrorMap.INVALID_URL_RESPONSE);
            }

            String errorStr = errorInfo.get("error");
            if (null != errorStr && !"".equals(errorStr)) {
                // The error value must be a decimal string, as the callers' codes 60002, 20003 and
                // 100005 are, or parseInt throws before the callback runs.
                int errorCode = Integer.parseInt(errorStr);
                String localizedDescription = ErrorMap.getLocalizedDescription(errorCode);
                Error error = new Error();
                error.setCode(errorCode);
                error.setDescription(localizedDescription);
                error.setLocalizedDescription(localizedDescription);

                DismissableAPIStatus dismissed = DismissableAPIStatus.error;
            }
        } else {
            // Failure.
            Error error = new Error();
            error.setCode(60002);

            String localizedDescription = ErrorMap
                    .getLocalizedDescription(60002);
            error.setDescription(localizedDescription);

            error.setLocalizedDescription(localizedDescription);

            DismissableAPIStatus dismissed = DismissableAPIStatus.error;
        }

        // The callback runs before the view is detached, so it still sees the view in place.
        if (null != callback) {
            callback.onComplete();
        }
        // The view is detached from its parent and destroyed only when it exists and its activity
        // is not finishing.
        if (null != webView && !finished) {
            ViewParent parent = webView.getParent();

            if (null != parent) {
                ((FrameLayout) parent).removeView(webView);
            }

            webView.destroy();
        }

        // Cleared in every case, so a later open builds a new view and a new timer.
        webView = null;
        callback = null;
        timer = null;
    }
}
