/*
 * Hosts a web view inside a full-window dialog laid over a host activity, forwards that activity's
 * life cycle calls, and delivers one result per build as a local broadcast. onBuild creates the
 * dialog, its RelativeLayout frame and a ClassicWebViewArch, then gets the sitemap if it is
 * missing before presenting the configured start experience. The arch reports back through an
 * ArchListener and through the ArchCallback methods here for progress, dismissal and quitting.
 * fixLayout sizes and places the web view from the presentation style whenever the frame changes
 * size or an experience is presented. Result paths go through finishWithResult, whose
 * resultDelivered flag lets only the first result through; that result is broadcast with the
 * response id, either right away or from the dialog's dismiss listener.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.DeviceInfo;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.RalnevanNotifications;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.FacebookSessionSingleton;
import com.ralnevan.global.android.ui.AbstractActivityLifeCycleListener;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchContract;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchListener;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.PresentedState;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Dimension;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationStyle;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.IntegerValue;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.JavaScriptInjector;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Unit;
import com.ralnevan.global.android.ui.webview.SitemapManager.SitemapCallback;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebView;
import com.ralnevan.ww.android.util.FragmentHelper;
import com.ralnevan.ww.android.util.OSDialog;
import com.ralnevan.ww.android.util.ProgressDialogFragment;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The RalnevanWebViewActivityShard receives the life cycle calls of an activity and hosts the
 * Ralnevan web view in a dialog over that activity. When the dialog closes, the result is
 * broadcast to the receivers together with the response id.
 */
public final class RalnevanWebViewActivityShard extends AbstractActivityLifeCycleListener implements ArchCallback {

    /**
     * Hooks for the owner: onCreated runs at the very start of onBuild, and onResultDelivered runs
     * at the end of every broadcastResult call.
     */
    @PrivateAPI
    public interface IRalnevanWebViewShardCallback {
        void                  onCreated();

        void                  onResultDelivered();
    }

    /**
     * Define what the action of the result broadcast should be. 
     * 
     * @return ex. com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity.Result
     */
    public static final String getResultAction() {
        // Built from RalnevanWebViewActivity's name, not this class's. Receivers must register for
        // exactly this string.
        return (RalnevanWebViewActivity.class.getCanonicalName() + ".Result");
    }

    /**
     * Never null once the constructor has run, so the callback calls in onBuild and
     * broadcastResult need no null check.
     */
    private IRalnevanWebViewShardCallback callback                = null;

    /**
     * Host activity; it supplies the dialog's context, window metrics and flags, the UI thread and
     * the fragment manager for the progress dialog.
     */
    Activity                            activity                = null;
    /**
     * Content view of the dialog; it holds the web view and re-runs fixLayout on every size
     * change.
     */
    RelativeLayout                      webViewFrame            = null;
    /**
     * Copied into each result broadcast under "responseId" so a receiver can match the result to
     * its own request.
     */
    private String                      responseId              = null;
    /**
     * Set by the first finishWithResult call and cleared again only at the start of onBuild, so
     * each build delivers at most one result.
     */
    private boolean                     resultDelivered         = false;
    /**
     * Created in onBuild; when a result is finished while it is showing, its dismiss listener is
     * what broadcasts the result.
     */
    Dialog                              webViewDialog           = null;
    /**
     * Written only by updatePresentationStyle and read by fixLayout, including later inside the
     * delayed runnable that sets the window animations.
     */
    private PresentationStyle           presentationStyle       = null;
    /**
     * Created in onBuild; onStart, fixLayout, the dialog overrides and onSaveInstanceState all
     * dereference it, so they depend on onBuild having run first.
     */
    ArchContract                        arch                    = null;
    /**
     * Result waiting to be broadcast; finishWithResult sets it and broadcastResult clears it after
     * sending.
     */
    private ArrayList<String>           result                  = null;
    /**
     * Tag under which the progress fragment is added in showProgress.
     */
    private String                      progressDialogTag       = "ralnevan_webview_progress_dialog";
    /**
     * Created lazily by the first showProgress call and reused afterwards; it is reset each time
     * it is shown.
     */
    private ProgressDialogFragment      progressDialog          = null;
    /**
     * Set in onPause when the progress dialog was showing, so onPostResume can show it again;
     * setProgress clears it once progress reaches 100.
     */
    private boolean                     resumeProgress          = false;

    /**
     * Supplies the start URL, fallback tab URL, options, the portrait and landscape presentation
     * styles and the show-chrome default.
     */
    RalnevanWebViewConfig                 config;

    /**
     * A null callback is replaced by one that does nothing.
     */
    public RalnevanWebViewActivityShard(Activity activity, RalnevanWebViewConfig config, String responseID,
            IRalnevanWebViewShardCallback callback) {
        this.activity = activity;
        this.config = config;

        this.callback = callback;
        if (this.callback == null) {
            this.callback = new IRalnevanWebViewShardCallback() {
                @Override
                public void onResultDelivered() {
                }

                @Override
                public void onCreated() {
                }
            };
        }

        // A null activity is only logged and construction goes on; buildOnUiThread and onBuild use
        // the activity directly, so it has to be set before they run.
        if (this.activity == null) {
            Logger.error("RalnevanWebViewActivity", "Activity passed to constructor is null!");
        }

        this.responseId = responseID;
    }

    /**
     * Runs onBuild with no saved state and then onStart on the UI thread, and skips both when the
     * activity is already finishing. The activity is captured in a final local so the runnable can
     * use it.
     */
    public final void buildOnUiThread() {
        final Activity currentActivity = this.activity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!currentActivity.isFinishing()) {
                    onBuild(null, currentActivity);
                    onStart();
                }
            }
        });
    }

    /**
     * Posts a RalnevanUIVisible notification; the dialog's show listener posts true and its
     * dismiss listener posts false.
     */
    public static final void setUiVisible(boolean visible) {
        RalnevanNotifications.RalnevanUIVisible notification = new RalnevanNotifications.RalnevanUIVisible();
        notification.setVisible(visible);
        NotificationCenter.__private.getInstance().postNotification(notification);
    }

    /**
     * Picks the presentation style. If the current experience has a PresentationMode other than None,
     * its style for the orientation is used; otherwise the portrait/landscape style from the
     * {@link RalnevanWebViewConfig}.
     * @param orientation
     * The orientation (eg. Configuration.ORIENTATION_LANDSCAPE)
     */
    private void updatePresentationStyle(int orientation) {
        // Any value other than landscape, including an undefined orientation, is treated as
        // portrait.
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        Experience exp = arch.getCurrentExperience();
        // With no current experience the mode counts as None, so the config decides the style.
        PresentationMode presentationMode = exp != null ? exp.getPresentationMode() : PresentationMode.None;
        if (presentationMode != PresentationMode.None) {
            if (isLandscape) {
                presentationStyle = presentationMode.landscapePresentationStyle();
                Logger.info("RalnevanWebViewActivity", "Set presentation style " + presentationStyle + " (based on experience presentation mode " + presentationMode +" in landscape)");
            } else {
                presentationStyle = presentationMode.portraitPresentationStyle();
                Logger.info("RalnevanWebViewActivity", "Set presentation style " + presentationStyle + " (based on experience presentation mode " + presentationMode +" in portrait)");
            }
        } else {
            if (isLandscape) {
                presentationStyle = this.config.getLandscapePresentationStyle();
                Logger.info("RalnevanWebViewActivity", "Set presentation style " + presentationStyle + " (based on web view config in landscape)");
            } else {
                presentationStyle = this.config.getPortraitPresentationStyle();
                Logger.info("RalnevanWebViewActivity", "Set presentation style " + presentationStyle + " (based on web view config in portrait)");
            }
        }
    }

    /**
     * Returns the pixels of the experience's own value for the dimension when set, else those of
     * defaultValue, else null. The available width or height and the density are handed to
     * IntegerValue.toPixels, which turns the value's unit into pixels. Every caller that unboxes
     * into an int passes a non-null default, so only the X and Y lookups can return null.
     */
    private static final Integer resolveDimension(Experience exp, Dimension dimension, int outerAmount,
            float density, IntegerValue defaultValue) {
        IntegerValue value = exp != null ? exp.getDimension(dimension) : null;
        if (value != null) {
            // The value is specified; convert to pixels
            return value.toPixels(outerAmount, density);
        } else {
            // The value is not specified; fall back to default
            return (defaultValue != null ? defaultValue.toPixels(outerAmount, density) : null);
        }
    }

    /**
     * Force the dialog style to fit the screen properly.
     */
    @SuppressWarnings("deprecation")
    public final void fixLayout(final int orientation, int width, int height) {
        // The tablet check only changes the default width of the left and right drawers.
        boolean isTablet = DeviceInfo.isTablet(activity);
        // The style is chosen again on every call, so a rotation or a newly presented experience
        // with its own mode takes effect here.
        updatePresentationStyle(orientation);

        // Nothing is laid out until a style, the dialog and the arch's web view all exist.
        if ((presentationStyle != null && webViewDialog != null && arch.getWebView() != null)) {

            Logger.verbose("RalnevanWebViewActivity", "Fixing layout for " + presentationStyle + ", orientation " + orientation);

            Display display = activity.getWindowManager().getDefaultDisplay();
            // A zero or negative size, which onPresented passes as 0 and 0, means the visible
            // display frame of the activity's decor view is measured instead.
            if (width <= 0 || height <= 0) {
                Rect rect = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                width = rect.width();
                height = rect.height();
            }

            // metrics.density is what converts device-independent values to pixels in
            // resolveDimension.
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // -1 is the value of RelativeLayout.LayoutParams.MATCH_PARENT, so any dimension a
            // style leaves unset makes the web view fill the frame in that direction.
            int finalWidth = -1;
            int finalHeight = -1;
            int finalLeft = 0;
            int finalTop = 0;
            int alignRule = RelativeLayout.CENTER_IN_PARENT;
            Experience exp = arch.getCurrentExperience();
            // While true, alignRule is added to the layout params; when false, the left and top
            // margins place the web view instead.
            boolean centerInParent = true;
            String layoutDescriptor = "";

            switch (presentationStyle) {
            // Floating window: width and height default to 320 and 384 dip and are clamped to the
            // available size, so a resolved width of 640 in a 600 pixel wide frame becomes 600.
            case FloatingWindow:
                int w = resolveDimension(exp, Dimension.Width, width, metrics.density, new IntegerValue(320,
                        Unit.DeviceIndependentPixels));
                int h = resolveDimension(exp, Dimension.Height, height, metrics.density, new IntegerValue(384,
                        Unit.DeviceIndependentPixels));
                finalWidth = Math.min(w, width);
                finalHeight = Math.min(h, height);
                Integer x = resolveDimension(exp, Dimension.X, width, metrics.density, null);
                Integer y = resolveDimension(exp, Dimension.Y, height, metrics.density, null);
                // Absolute placement needs both X and Y; if only one is set it is ignored and the
                // window is centred.
                if (x != null && y != null) {
                    centerInParent = false;
                    finalLeft = x;
                    finalTop = y;
                    layoutDescriptor = "absolutely positioned at [" + finalLeft + ", " + finalTop + "]";
                } else {
                    centerInParent = true;
                    layoutDescriptor = "center in parent";
                }
                alignRule = RelativeLayout.CENTER_IN_PARENT;
                break;
            // Top and bottom drawers: the height defaults to 80 percent of the available height
            // and the width stays -1, so the drawer spans the full width.
            case DrawerDockTop:
                finalHeight = Math.min(resolveDimension(exp, Dimension.Height, height, metrics.density, new IntegerValue(80,
                        Unit.Percent)), height);
                alignRule = RelativeLayout.ALIGN_PARENT_TOP;
                layoutDescriptor = "align parent top";
                break;
            case DrawerDockBottom:
                finalHeight = Math.min(resolveDimension(exp, Dimension.Height, height, metrics.density, new IntegerValue(80,
                        Unit.Percent)), height);
                alignRule = RelativeLayout.ALIGN_PARENT_BOTTOM;
                layoutDescriptor = "align parent bottom";
                break;
            // Left and right drawers: the default width is 480 dip on tablets, 80 percent of the
            // width on a phone in portrait, and otherwise the display height in unscaled pixels,
            // so a landscape phone drawer is about as wide as the screen is tall; the result is
            // clamped to the available width.
            case DrawerDockLeft:
                if (isTablet) {
                    finalWidth = Math.min(resolveDimension(exp, Dimension.Width, width, metrics.density, new IntegerValue(480,
                            Unit.DeviceIndependentPixels)), width);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    finalWidth = Math.min(resolveDimension(exp, Dimension.Width, width, metrics.density, new IntegerValue(80,
                            Unit.Percent)), width);
                } else {
                    finalWidth = Math.min(resolveDimension(exp, Dimension.Width, width, metrics.density, new IntegerValue(
                            display.getHeight(), Unit.UnscaledPixels)), width);
                }
                alignRule = RelativeLayout.ALIGN_PARENT_LEFT;
                layoutDescriptor = "align parent left";
                break;
            case DrawerDockRight:
                if (isTablet) {
                    finalWidth = Math.min(resolveDimension(exp, Dimension.Width, width, metrics.density, new IntegerValue(480,
                            Unit.DeviceIndependentPixels)), width);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    finalWidth = Math.min(resolveDimension(exp, Dimension.Width, width, metrics.density, new IntegerValue(80,
                            Unit.Percent)), width);
                } else {
                    finalWidth = Math.min(resolveDimension(exp, Dimension.Width, width, metrics.density, new IntegerValue(
                            display.getHeight(), Unit.UnscaledPixels)), width);
                }
                alignRule = RelativeLayout.ALIGN_PARENT_RIGHT;
                layoutDescriptor = "align parent right";
                break;
            // Any other style keeps -1 for both sides, so the web view fills the frame and is
            // centred.
            default:
                layoutDescriptor = "";
                break;
            }

            Logger.info("RalnevanWebViewActivity xyzzy", String.format("Positioning WebView at [%4d x %4d]\n"
                    + "                within [%4d x %4d], " + layoutDescriptor, finalWidth, finalHeight, width,
                    height));

            // The layout parameters and animations are applied a moment later on the UI thread
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(finalWidth, finalHeight);
            // Drawer styles always keep centerInParent true, so their alignRule carries the
            // docking edge; only a floating window with both X and Y uses margins.
            if (centerInParent) {
                layoutParams.addRule(alignRule, RelativeLayout.TRUE);
            } else {
                layoutParams.leftMargin = finalLeft;
                layoutParams.topMargin = finalTop;
            }
            layoutParams.alignWithParent = true;
            // Each call makes a new Timer that fires after 1 ms on its own thread and posts back
            // to the UI thread, so the params are applied outside the current call, which can be
            // running inside the frame's onSizeChanged.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Runnable r = new Runnable() {
                        public void run() {
                            arch.getWebView().setLayoutParams(layoutParams);
                            // The animation style comes from the presentation style's animation
                            // name, looked up through RalnevanResource.getStyleId.
                            webViewDialog.getWindow().setWindowAnimations(
                                    RalnevanResource.getStyleId(presentationStyle.getAnimations()));
                        }
                    };
                    activity.runOnUiThread(r);
                }
            }, 1);

        }

    }

    @Override
    public final void onCreatedWithoutNetwork(Activity currentActivity) {
        // Creation found no network: shows the no-network message and finishes with
        // NETWORK_UNAVAILABLE.
        OSDialog.create(currentActivity, RalnevanResource.getStringId("ralnevan_no_network_message")).show();
        finishWithResult(errorResultFromErrorMap(ErrorMap.NETWORK_UNAVAILABLE));
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onBuild(Bundle savedInstanceState, final Activity currentActivity) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onCreate()");
        // The saved state passes to the parent listener first; the same bundle goes to
        // arch.onCreate below.
        super.onCreate(savedInstanceState, currentActivity);

        // Fired before any setup, so the owner hears of creation even when a network error result
        // follows at once.
        callback.onCreated();

        // Cleared before the network check, so the result guard covers every result from here on.
        resultDelivered = false;

        // With no network the NETWORK_UNAVAILABLE result is broadcast at once, since no dialog
        // exists yet, and setup carries on; the resultDelivered guard then keeps any later result
        // from being sent.
        if (!RalnevanState.hasNetwork()) {
            Logger.info("RalnevanWebViewActivity", "Broadcast and dismiss with network unavailable message");
            finishWithResult(errorResultFromErrorMap(ErrorMap.NETWORK_UNAVAILABLE));
        }

        Logger.verbose("RalnevanWebViewActivity", "Create WebView dialog ");

        // The opaque style gives the dialog its look; the overrides below route back, search and
        // cancel through the arch.
        webViewDialog = new Dialog(activity, RalnevanResource.getStyleId("Ralnevan.WebView.Opaque")) {

            // Back and search are passed to super only once each
            private boolean backSwallowed   = false;
            private boolean searchSwallowed = false;

            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Starts as true, so a swallowed key is still reported as handled and goes no
                // further.
                boolean handled = true;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Back pressed");
                }

                // Back is offered to arch.goBack first; if that returns true the press is consumed
                // here. Otherwise only the first back and the first search for this dialog reach
                // super, and later ones are swallowed; other keys always go to super.
                if (keyCode != KeyEvent.KEYCODE_BACK || !arch.goBack()) {

                    // The swallow flags are read and set while holding the lock of this dialog
                    // instance.
                    synchronized (this) {
                        switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (backSwallowed) {
                                Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Back - Swallow");
                            } else {
                                Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Back - Send to super");
                                backSwallowed = true;
                                handled = super.onKeyDown(keyCode, event);
                            }
                            break;
                        case KeyEvent.KEYCODE_SEARCH:
                            if (searchSwallowed) {
                                Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Search - Swallow");
                            } else {
                                Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Search - Send to super");
                                searchSwallowed = true;
                                handled = super.onKeyDown(keyCode, event);
                            }
                            break;
                        default:
                            Logger.info("RalnevanWebViewActivity", "WebView dialog onKeyDown - Other - Send to super");
                            handled = super.onKeyDown(keyCode, event);

                            break;
                        }
                    }
                }
                return handled;
            }

            @Override
            public void onBackPressed() {
                Logger.info("RalnevanWebViewActivity", "WebView dialog onBackPressed");
                super.onBackPressed();
            }

            @Override
            public boolean onSearchRequested() {
                Logger.info("RalnevanWebViewActivity", "WebView dialog onSearchRequested - Blocking");
                // Returning false keeps the search UI from opening over the dialog.
                return false;
            }

            @Override
            public void cancel() {
                // The arch gets the first say through exitWebView(false); only when it returns
                // false does the dialog cancel, which fires the cancel listener and its dismiss
                // result.
                if (!arch.exitWebView(false)) {
                    super.cancel();
                }
            }
        };
        // No title bar and top-left gravity, so with the fill-parent window size the frame covers
        // the whole window from its corner.
        webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        webViewDialog.getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
        webViewDialog.setOwnerActivity(activity);
        // Rotation is handled here: each size change re-runs fixLayout with the new frame size and
        // the current orientation.
        webViewFrame = new RelativeLayout(activity) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                Logger.info("RalnevanWebViewActivity xyzzy", "Frame - onSizeChanged(" + oldw + " x " + oldh + " -> "
                        + w + " x " + h + ")");
                super.onSizeChanged(w, h, oldw, oldh);
                // Passing the measured w and h means fixLayout does not need to read the visible
                // display frame itself.
                fixLayout(getResources().getConfiguration().orientation, w, h);
            }
        };
        webViewDialog.setContentView(webViewFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        webViewDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        // Keep the activity's fullscreen flag and dim what lies behind the dialog
        int flags = (activity == null || activity.getWindow() == null || activity.getWindow().getAttributes() == null
                ? 0
                : activity.getWindow().getAttributes().flags) & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        // Only the activity's FLAG_FULLSCREEN bit is kept; for a fullscreen activity flags end up
        // as FLAG_FULLSCREEN | FLAG_DIM_BEHIND, otherwise just FLAG_DIM_BEHIND. A null activity,
        // window or attributes keeps nothing from the activity.
        flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        // Apply flags
        webViewDialog.getWindow().setFlags(flags, flags);

        // Transparency level
        webViewDialog.getWindow().getAttributes().dimAmount = 0.6f;
        // Cancel path, from back or an outside click: the dismiss result goes to finishWithResult,
        // which dismisses the showing dialog and so reaches the dismiss listener.
        webViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Logger.info("RalnevanWebViewActivity", "WebView dialog onCancel");
                finishWithResult(dismissResult());
            }
        });
        // Every dismissal broadcasts, including one not started by finishWithResult; then
        // this.result is null and broadcastResult falls back to the dismiss result.
        webViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.info("RalnevanWebViewActivity", "WebView dialog onDismiss");

                // always turn off javascript when the webview is dismissed
                arch.getWebView().getSettings().setJavaScriptEnabled(false);
                broadcastResult();
                setUiVisible(false);
            }
        });
        // Pairs with the dismiss listener's setUiVisible(false); the show and hide in onBuild
        // trigger this listener too.
        webViewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                setUiVisible(true);
            }
        });

        Logger.info("RalnevanWebViewArchFactory", "Creating Classic arch");
        // Only the classic arch is created here, and it is built with this shard as its
        // ArchCallback.
        this.arch = new ClassicWebViewArch();
        // The saved state lets the arch restore itself on re-creation; the listener below handles
        // finished presentations and errors.
        this.arch.onCreate(savedInstanceState, currentActivity, config, new ArchListener() {
            @Override
            public void onPresented(PresentedState presentedState, RalnevanWebView webView,
                    Experience experience, JSONObject screen, Tab tab, JSONObject destination,
                    Tab requestedTab) {
                Logger.info("RalnevanWebViewActivity", "Presentation complete: " + presentedState);
                // Passing 0 and 0 makes fixLayout measure the visible display frame, since the
                // frame may not have been resized by this presentation.
                fixLayout(activity.getResources().getConfiguration().orientation, 0, 0);

                // Show the Dialog
                webViewDialog.show();

                // Configure for dismissal on click outside WebView, if so configured
                if (arch != null && arch.getCurrentExperience().getShowChrome().toBoolean(config.isShowChrome())) {
                    // Configure for dismissal when clicking outside the WebView but not the dialog
                    webViewFrame.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Logger.info("RalnevanWebViewActivity", "WebView frame onClick");
                            // Goes through the overridden cancel, so the arch can still refuse via
                            // exitWebView.
                            webViewDialog.cancel();
                        }
                    });
                } else {
                    // Cleared when chrome is off so a listener set for an earlier experience does
                    // not stay on the frame.
                    webViewFrame.setOnClickListener(null);
                }

                // Hands the presented experience, screen, tab and destination to the page and
                // queues the launched, shown and tab-presented notices before injecting; tab must
                // be non-null here because its name is read.
                JavaScriptInjector injector = new JavaScriptInjector(webView, currentActivity);
                injector.setExperienceState(experience, screen, tab, destination, requestedTab);
                injector.notifyExperienceLaunched();
                injector.notifyShown();
                injector.notifyTabPresented(tab.getName());
                injector.inject();
            }

            @Override
            public void onError(Error error) {
                Logger.error("RalnevanWebViewActivity", "Experience failed to present: " + error.getDescription());
                // A failed presentation becomes an error result carrying the error's code and
                // localized description.
                finishWithResult(errorResultFromError(error));
            }

        }, this);
        // Registers this arch as the delegate; onResume repeats this so this shard's arch is the
        // registered one after a resume.
        WebViewArchDelegate.setArchImpl(this.arch);

        // WebView (arch controlled) added to Dialog
        this.webViewFrame.addView(this.arch.getWebView(), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        
        // The style is chosen before the first show so fixLayout has one when the frame is first
        // sized.
        updatePresentationStyle(this.activity.getResources().getConfiguration().orientation);

        // Dialog presentation and hide
        webViewDialog.show();
        // Showing and then hiding builds the dialog's window and lays out its frame without
        // leaving it on screen; onPresented shows it again. Hiding is not dismissing, so no result
        // is broadcast here.
        webViewDialog.hide();

        // The start experience is presented only on a fresh creation with no result delivered yet.
        // A restored activity relies on the state passed to arch.onCreate.
        boolean startExperience = (savedInstanceState == null && !resultDelivered);
        // Next, we'll need the Sitemap
        if (!SitemapManager.isSitemapAvailable()) {
            // With no sitemap cached it is requested first; success presents the start experience
            // only on a fresh build, and failure finishes with the sitemap error.
            Logger.info("RalnevanWebViewActivity", "No sitemap. Attempting to download.");
            SitemapManager.requestSitemap("PreOpenWebView", new SitemapCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error error) {
                    if (status == SimpleAPIStatus.success) {
                        Logger.info("RalnevanWebViewActivity", "Sitemap downloaded successfully.");
                        if (startExperience) {
                            presentStartExperience();
                        }
                    } else {
                        Logger.error("RalnevanWebViewActivity", "Sitemap failed to download: " + error.getLocalizedDescription());
                        finishWithResult(errorResultFromError(error));
                    }
                }
            }, this);
        } else {
            // With a sitemap cached, a fresh build presents at once and refreshes the sitemap in
            // the background; a restored build does neither.
            if (startExperience) {
                presentStartExperience();
                // Go ahead and refresh asynchronously
                SitemapManager.fetchSitemap(true, "PostOpenWebView", null, null);
            }
        }
    }

    /**
     * Does nothing when the config has no URL; the fallback URL, when present, is presented as the
     * starting tab of that experience.
     */
    private void presentStartExperience() {
        String startUrl = config.getUrl();
        if (startUrl != null) {
            String startTabUrl = config.getFallbackUrl();
            if (startTabUrl != null) {
                Logger.info("RalnevanWebViewActivity", "Presenting start experience " + startUrl + " tab " + startTabUrl);
                arch.presentExperienceWithTab(activity, startUrl, config.getOptions(), startTabUrl, null);
            } else {
                Logger.info("RalnevanWebViewActivity", "Presenting start experience " + startUrl + " (default tab)");
                arch.presentExperience(activity, startUrl, config.getOptions());
            }
        }
    }

    @Override
    public final void onResume() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onResume()");

        // Re-registering on resume makes this shard's arch the delegate again.
        WebViewArchDelegate.setArchImpl(this.arch);
        super.onResume();
    }

    @Override
    public final void onStart() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onStart()");
        
        Logger.verbose("RalnevanWebViewActivity", "onStart. Document loaded: " + this.arch.getDocumentLoader().isDocumentLoaded() + ". Has network: " + RalnevanState.hasNetwork() + ".");
        
        super.onStart();
        
        // A page that never loaded while the network is gone ends with NETWORK_UNAVAILABLE; after
        // an earlier result the guard in finishWithResult makes this a no-op.
        if ( !this.arch.getDocumentLoader().isDocumentLoaded() && !RalnevanState.hasNetwork()) {
            Logger.info("RalnevanWebViewActivity", "Broadcast and dismiss with network unavailable message");
            this.finishWithResult(errorResultFromErrorMap(ErrorMap.NETWORK_UNAVAILABLE));
        }
    }

    /**
     * Two entries: the ordinal of DismissableAPIStatus.dismiss as a string, then null. Error
     * results have three entries, so receivers tell them apart by the status at index 0.
     */
    public static ArrayList<String> dismissResult() {
        ArrayList<String> list = new ArrayList<String>();
        list.add(String.valueOf(DismissableAPIStatus.dismiss.ordinal()));
        list.add(null);
        return list;
    }

    /**
     * Stores the result to send to the client and dismisses the dialog, or broadcasts the result
     * right away when no dialog is showing. Only the first call has an effect.
     * 
     * @param result
     */
    public final void finishWithResult(ArrayList<String> result) {
        // If a sitemap error is finished and the user then presses back, only the sitemap error is
        // broadcast; the later dismiss result is dropped.
        if (!resultDelivered) {
            resultDelivered = true;
            this.result = result;

            // A showing dialog is dismissed and its listener broadcasts; a dialog that was only
            // shown and hidden in onBuild is not showing, so the result goes out here.
            if (webViewDialog != null && webViewDialog.isShowing()) {
                webViewDialog.dismiss();
            } else {
                // Broadcast immediately (main use case is when no dialog ever showed up)
                broadcastResult();
            }
        }
    }

    /**
     * Also called from the dismiss listener, so it can run more than once per build; each call
     * sends one broadcast.
     */
    public final void broadcastResult() {
        // notify architecture of activity finish
        if (arch != null) {
            // The arch is told it is finishing before receivers see the result.
            arch.onFinish();
        }

        // Fall back to a dismiss result when no result was set
        ArrayList<String> result = this.result != null ? this.result : dismissResult();

        Logger.verbose("RalnevanWebViewActivity", "Broadcasting array to receivers.");
        Intent intent = new Intent(getResultAction());
        intent.putExtra("responseId", responseId);
        intent.putStringArrayListExtra("array", result);
        // sendBroadcastSync runs the registered receivers on this thread before returning, so they
        // see the result before onResultDelivered fires.
        LocalBroadcastManager.getInstance(RalnevanState.getContext()).sendBroadcastSync(intent);

        // Cleared so a later broadcast sends the dismiss result instead of repeating this one.
        this.result = null;

        callback.onResultDelivered();
    }

    @Override
    public final void onPause() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPause()");

        // Records whether the progress dialog was showing, then removes it for the pause.
        resumeProgress = progressDialog != null && progressDialog.isAdded();
        dismissProgress();
        super.onPause();
    }

    @Override
    public final void onPostResume() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPostResume()");

        super.onPostResume();

        // Show progress
        if (resumeProgress) {
            // Cleared first, so one resume restores the progress dialog at most once.
            resumeProgress = false;
            if (progressDialog == null || !progressDialog.isAdded()) {
                int progress = progressDialog.getProgress();
                // Finished progress, 100 or more, is not shown again.
                if (progress < 100) {
                    showProgress(progress);
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle saveInstanceState) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onSaveInstanceState()");

        super.onSaveInstanceState(saveInstanceState);
        // A fixed key and value go into the bundle before the arch's own state; on re-creation
        // onBuild hands this bundle back to arch.onCreate, and a non-null bundle also stops the
        // start experience from being presented.
        saveInstanceState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        arch.onSaveInstanceState(saveInstanceState);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onRestoreInstanceState()");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onPostCreate()");

        super.onPostCreate(savedInstanceState);
    }

    @Override
    public final void onRestart() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onRestart()");

        super.onRestart();
    }

    @Override
    public final void onStop() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onStop()");

        super.onStop();
    }

    @Override
    public final void onDestroy() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onDestroy()");

        super.onDestroy();
    }

    @Override
    public final void onUserLeaveHint() {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onUserLeaveHint()");
        super.onUserLeaveHint();
    }

    @Override
    public final void onNewIntent(Intent newIntent) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onNewIntent()");

        super.onNewIntent(newIntent);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onConfigurationChanged()");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info("RalnevanWebViewActivity xyzzy", "RalnevanWebViewActivityShard - onActivityResult()");

        // Activity results are passed to the shared social session singleton before the parent
        // listener sees them.
        FacebookSessionSingleton.getInstance().onActivityResultTracked(activity, requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ARCH CALLBACKS */
    @Override
    public final void startProgress(int progress) {
        showProgress(progress);
    }

    @Override
    public final void updateProgress(int progress) {
        // Only an existing progress dialog is updated; before any startProgress call this does
        // nothing.
        setProgress(progress);
    }

    @Override
    public final void setProgressMessage(String message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    @Override
    public final void hideProgress() {
        dismissProgress();
    }

    @Override
    public final void dismissWindow(List<String> result) {
        // A null list from the arch means a plain dismissal; any other list is copied into an
        // ArrayList because the intent extra needs one.
        if (result == null) {
            finishWithResult(dismissResult());
        } else {
            finishWithResult(new ArrayList<String>(result));
        }
    }

    @Override
    public final void quitApplication(Activity activity) {
        Logger.info("RalnevanWebViewActivity", "Quitting application (send to back)");
        boolean succeeded = false;
        // The dismiss result is delivered whether or not moveTaskToBack succeeds; a null activity
        // delivers no result and only logs the failure.
        if (activity != null) {
            succeeded = activity.moveTaskToBack(true);
            finishWithResult(dismissResult());
        }
        if (!succeeded) {
            Logger.error("RalnevanWebViewActivity", "Couldn't move task to back");
        }
    }

    /* PROGRESS METHODS */
    private void showProgress(int progress) {
        // Created once as a determinate dialog the user cannot cancel, then reused.
        if (progressDialog == null) {
            progressDialog = new ProgressDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean("indeterminate", false);
            progressDialog.setArguments(args);
            progressDialog.setCancelable(false);
        }
        // Each show starts from reset progress, so a dialog shown again after onPause does not
        // keep its old value.
        progressDialog.resetProgress();

        // Removing and adding in one transaction puts the fragment under progressDialogTag;
        // committing with state loss allowed lets this run even after state was saved.
        if (progressDialog != null && !progressDialog.isAdded()) {
            FragmentTransaction transaction = FragmentHelper.getFragmentManagerForActivity(activity).beginTransaction();
            Logger.info("RalnevanWebViewActivity", "ProgressDialogFragment show");
            transaction.remove(progressDialog);
            transaction.add(progressDialog, progressDialogTag);
            transaction.commitAllowingStateLoss();
        }

        // An out-of-range value such as -1 leaves the progress at its reset value.
        if (progress >= 0 && progress <= 100) {
            setProgress(progress);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isAdded()) {
            Logger.info("RalnevanWebViewActivity", "ProgressDialogFragment dismiss");
            // Dismissing with state loss allowed lets this run from onPause and from hideProgress
            // at any time.
            progressDialog.dismissAllowingStateLoss();
        }
    }

    private void setProgress(int progress) {
        if (progressDialog != null) {
            Logger.verbose("RalnevanWebViewActivity", "ProgressDialogFragment set progress to " + progress);
            progressDialog.setProgress(progress);
            // Reaching 100 clears resumeProgress, so a finished load is not shown again after a
            // pause.
            if (progress >= 100) {
                resumeProgress = false;
            }
        }
    }

    /* RESULTS METHODS */
    private static ArrayList<String> buildErrorResult(int errorCode, String errorString) {
        // Order is status, description, code: an error with code 7 gives the error ordinal as a
        // string, the description, then "7".
        ArrayList<String> result = new ArrayList<String>();
        result.add(String.valueOf(DismissableAPIStatus.error.ordinal()));
        result.add(errorString);
        result.add(String.valueOf(errorCode));
        return result;
    }

    /**
     * Used by the arch listener's onError and by the sitemap failure path in onBuild.
     */
    public static ArrayList<String> errorResultFromError(Error error) {
        return buildErrorResult(error.getCode(), error.getLocalizedDescription());
    }

    /**
     * Used for the NETWORK_UNAVAILABLE results in onBuild, onStart and onCreatedWithoutNetwork.
     */
    private static ArrayList<String> errorResultFromErrorMap(ErrorMap errorMap) {
        return buildErrorResult(errorMap.getCode(), errorMap.getLocalizedDescription());
    }

}
