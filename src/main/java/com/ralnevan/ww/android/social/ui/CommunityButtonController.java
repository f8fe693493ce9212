/*
 * Keeps one process-wide controller that sizes a CommunityButton from the screen's shorter side,
 * wraps it in a RelativeLayout container and opens the community UI on tap. create builds and
 * stores the instance, replacing any earlier one. isCreated and getInstance read it, and
 * getInstance throws until create has run. show positions and themes the button and attaches the
 * container to the given activity's content. hide only changes the button's visibility and leaves
 * the container attached.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Service;

public final class CommunityButtonController {
    private static String tag = "CommunityButtonController";
    private static CommunityButtonController instance = null;
    /**
     * Fraction of the screen's shorter side used as the button's side; for example, 1080 pixels
     * gives (int)(1080 * 0.11875) = 128.
     */
    private static double sizeRatio = 0.11875;
    private CommunityButton button;
    private int size;
    private RelativeLayout container;

    public static CommunityButtonController create(Activity activity) {
        // Each call replaces the previous instance without detaching that instance's views.
        CommunityButtonController.instance = new CommunityButtonController(activity);
        return CommunityButtonController.instance;
    }

    public static boolean isCreated() {
        if(CommunityButtonController.instance != null) {
            return true;
        }

        return false;
    }

    public static CommunityButtonController getInstance() {
        if(CommunityButtonController.instance == null) {
            // Thrown, with no message, when create has not been called yet.
            throw new RuntimeException();
        }

        return CommunityButtonController.instance;
    }

    private CommunityButtonController(final Activity activity) {
        super();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Taking the smaller dimension makes the size the same in either orientation.
        int shorterSide = metrics.heightPixels;
        int widthPixels = metrics.widthPixels;
        if(widthPixels < shorterSide) {
            shorterSide = widthPixels;
        }

        this.size = ((int)(shorterSide * CommunityButtonController.sizeRatio));
        this.button = new CommunityButton(activity);
        // This must run before show calls setGravity, which sizes the button's own layout
        // parameters from the stored size.
        this.button.setSize(this.size);
        this.button.setLayoutParams(new RelativeLayout.LayoutParams(this.size, this.size));
        this.container = new RelativeLayout(activity);
        this.container.addView(this.button);
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The completion callback is empty, so the status and error from the community UI
                // are ignored.
                Service.showCommunityUI(activity, new Service.IShowCommunityUICallback() {
                    @Override
                    public void onComplete(DismissableAPIStatus status, Error error) {
                    }
                });
            }
        });
    }

    public void show(Activity activity, Service.__private.Gravity gravity, String theme) {
        this.button.setVisibility(0);
        // Applied after the constructor has set the size, so these parameters replace the ones set
        // there with the correct size.
        this.button.setGravity(gravity);
        this.button.setTheme(theme);
        // The container is detached from any previous parent first, because a view that already
        // has a parent cannot be added again. This lets show run repeatedly or with a different
        // activity.
        ViewGroup parent = ((ViewGroup)this.container.getParent());
        if(parent != null) {
            parent.removeView(this.container);
        }

        activity.addContentView(this.container, new RelativeLayout.LayoutParams(-1, -1));
        Logger.verbose(CommunityButtonController.tag, "NotificationBadge for WW is not implemented.");
    }

    public void hide() {
        this.button.setVisibility(4);
    }
}
