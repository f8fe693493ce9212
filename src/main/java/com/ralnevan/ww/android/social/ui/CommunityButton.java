/*
 * Builds a square image button inside a RelativeLayout, with a badge image layered over its
 * top-right area. The constructor adds the button and then the badge, so the badge draws on top,
 * and it loads the badge image. setSize stores the side length and recomputes the child layouts
 * from it. setGravity places the whole view in its parent using that stored size, so call setSize
 * before setGravity. setTheme swaps the button's normal and pressed backgrounds, and click
 * listeners go to the inner button, not this layout.
 */
package com.ralnevan.ww.android.social.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Service;

public final class CommunityButton extends RelativeLayout {
    private static String tag = "CommunityButton";

    private ImageButton button;
    /**
     * Side length in pixels of the square view and the base for the badge geometry; it stays 0
     * until setSize is called.
     */
    private int size;
    private StateListDrawable stateDrawable;
    private ImageView badge;

    public CommunityButton(Context context) {
        super(context);
        this.button = new ImageButton(context);
        this.addView(this.button);
        // This runs while size is still 0, so the parameters set here are zero-sized until
        // setGravity is called again after setSize.
        this.setGravity(Service.__private.Gravity.TOP_LEFT);
        this.badge = new ImageView(context);
        this.addView(this.badge);
        // A missing badge resource is only logged, and the badge view is left without a
        // background.
        try {
            Resources resources = context.getResources();
            this.badge.setBackgroundDrawable(resources.getDrawable(resources.getIdentifier("ralnevan_notification_badge_n_community", "drawable", context.getPackageName())));
        } catch(Exception e) {
            Logger.error(CommunityButton.tag, "failed to find ralnevan_notification_badge_n_community.png");
        }

        // The badge starts with this visibility, and nothing in this class changes it later.
        this.badge.setVisibility(4);
        this.updateLayout();
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Listeners attach to the inner button, which covers this layout, rather than to the
        // container itself.
        this.button.setOnClickListener(listener);
    }

    public void setSize(int size) {
        this.size = size;
        this.updateLayout();
    }

    public void setGravity(Service.__private.Gravity gravity) {
        // Builds new parameters for this view within its parent, sized from the stored size; they
        // replace any earlier ones wholesale.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.size, this.size);
        switch(gravity) {
            case BOTTOM_LEFT: {
                params.addRule(9, -1);
                params.addRule(12, -1);
                break;
            }
            case BOTTOM_RIGHT: {
                params.addRule(11, -1);
                params.addRule(12, -1);
                break;
            }
            // The default case comes before TOP_RIGHT but only catches values no case matches, so
            // TOP_LEFT and any other gravity share these rules.
            default: {
                params.addRule(9, -1);
                params.addRule(10, -1);
                break;
            }
            case TOP_RIGHT: {
                params.addRule(11, -1);
                params.addRule(10, -1);
                break;
            }
        }

        this.setLayoutParams(params);
    }

    public void setTheme(String theme) {
        // An unknown theme is logged at info and null at verbose; both fall back to the basic
        // drawable name, as does "basic" itself.
        String drawableName = "ralnevan_community_basic";
        if(theme != null) {
            if(theme.equalsIgnoreCase("gray")) {
                drawableName = "ralnevan_community_gray";
            }
            else if(theme.equalsIgnoreCase("blue")) {
                drawableName = "ralnevan_community_blue";
            }
            else if(theme.equalsIgnoreCase("dark")) {
                drawableName = "ralnevan_community_dark";
            }
            else if(!theme.equalsIgnoreCase("basic")) {
                Logger.info(CommunityButton.tag, "Invalid theme. Automatically choose basic.");
            }
        }
        else {
            Logger.verbose(CommunityButton.tag, "Theme is null. Automatically choose basic.");
        }

        // The pressed image is found by adding a suffix to the chosen name, e.g.
        // ralnevan_community_gray becomes ralnevan_community_gray_down.
        String pressedDrawableName = drawableName + "_down";
        // A fresh StateListDrawable is built on each call, so switching themes never keeps states
        // from the previous theme.
        this.stateDrawable = new StateListDrawable();
        Resources resources = this.getContext().getResources();
        // Each lookup has its own try block, so a missing normal image does not stop the pressed
        // image from being added, and the reverse.
        try {
            int id = resources.getIdentifier(drawableName, "drawable", this.getContext().getPackageName());
            // state_enabled and not state_pressed
            int[] states = new int[]{16842910, -16842919};
            this.stateDrawable.addState(states, resources.getDrawable(id));
        }
        catch(Resources.NotFoundException e) {
            Logger.error(CommunityButton.tag, "failed to find " + drawableName + ".png");
        }

        try {
            int id = resources.getIdentifier(pressedDrawableName, "drawable", this.getContext().getPackageName());
            // state_pressed
            int[] states = new int[]{16842919};
            this.stateDrawable.addState(states, resources.getDrawable(id));
        }
        catch(Resources.NotFoundException e) {
            Logger.error(CommunityButton.tag, "failed to find " + pressedDrawableName + ".png");
        }

        this.button.setBackgroundDrawable(this.stateDrawable);
    }

    private void updateLayout() {
        // The button fills the whole layout; only the badge is sized and offset.
        this.button.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        // The badge takes 63% of the button and sits near its top-right corner.
        int badgeSize = ((int)Math.floor(this.size * 0.63));
        // For size 100: badgeSize is 63, topMargin is 5 and leftMargin is 100 - 63 - 5 = 32. The
        // badge spans x 32 to 95 and y 5 to 68, leaving equal 5-pixel gaps at the top and right.
        int topMargin = ((int)Math.floor(this.size * 0.05));
        int leftMargin = ((int)(Math.floor(this.size - badgeSize) - Math.floor(this.size * 0.05)));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
        params.setMargins(leftMargin, topMargin, 0, 0);
        this.badge.setLayoutParams(params);
    }
}
