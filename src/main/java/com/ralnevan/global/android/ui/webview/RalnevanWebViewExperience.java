package com.ralnevan.global.android.ui.webview;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.IntegerValue;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Trilean;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Unit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;

/**
 * The experiences of the Ralnevan web view, as the sitemap defines them: an experience is a set
 * of tabs (pages) shown together in one presentation style.
 * @see SitemapManager
 */
public final class RalnevanWebViewExperience {

    /**
     * The style used when neither the experience nor the config names a presentation mode.
     */
    public static final PresentationStyle DEFAULT_PRESENTATION_STYLE = PresentationStyle.FloatingWindow;

    /**
     * How the web view window is laid out over the activity. getAnimations names the window
     * animation style of the web view dialog.
     */
    public static enum PresentationStyle {
        FloatingWindow("Ralnevan.bottomDrawerDialogAnimationNoFade"),
        FullScreen("Ralnevan.bottomDrawerDialogAnimation"),
        DrawerDockTop("Ralnevan.topDrawerDialogAnimation"),
        DrawerDockBottom("Ralnevan.bottomDrawerDialogAnimation"),
        DrawerDockLeft("Ralnevan.switchBackDialogAnimationNoFade"),
        DrawerDockRight("Ralnevan.afterShowDialogAnimationNoFade");

        private final String animations;

        private PresentationStyle(String animations) {
            this.animations = animations;
        }

        public final String getAnimations() {
            return animations;
        }
    }

    /**
     * The presentation asked for by an experience or a config; it gives one style for each
     * orientation. None leaves the choice to the config.
     */
    public static enum PresentationMode {
        None(DEFAULT_PRESENTATION_STYLE, DEFAULT_PRESENTATION_STYLE),
        FullScreen(PresentationStyle.FullScreen, PresentationStyle.FullScreen),
        Drawer(PresentationStyle.DrawerDockLeft, PresentationStyle.DrawerDockBottom);

        private final PresentationStyle landscape;
        private final PresentationStyle portrait;

        private PresentationMode(PresentationStyle landscape, PresentationStyle portrait) {
            this.landscape = landscape;
            this.portrait = portrait;
        }

        public final PresentationStyle landscapePresentationStyle() {
            return landscape;
        }

        public final PresentationStyle portraitPresentationStyle() {
            return portrait;
        }
    }

    /**
     * The sizes and position an experience may give, under "presentationDimensions" with the
     * lower-cased name as key.
     */
    public static enum Dimension {
        X, Y, Width, Height;
    }

    /**
     * One page of an experience.
     */
    public static final class Tab implements Parcelable {
        private final String name;
        private final String url;
        private boolean disableCaching = false;
        private boolean preload = false;

        public Tab(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public final String getName() {
            return name;
        }

        /**
         * The page of the tab, or null when the sitemap gives none.
         */
        public final String getUrl() {
            return url;
        }

        public final void setDisableCaching(boolean disableCaching) {
            this.disableCaching = disableCaching;
        }

        public final boolean isCacheDisabled() {
            return disableCaching;
        }

        public final void setPreload(boolean preload) {
            this.preload = preload;
        }

        /**
         * The sitemap names no tab that handles the exit itself, so the exit of the web view is
         * always left to the native dismiss.
         */
        public final boolean handlesExit() {
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeString(url);
            out.writeInt(disableCaching ? 1 : 0);
            out.writeInt(preload ? 1 : 0);
        }

        public static final Parcelable.Creator<Tab> CREATOR = new Parcelable.Creator<Tab>() {
            @Override
            public Tab createFromParcel(Parcel in) {
                final Tab tab = new Tab(in.readString(), in.readString());
                tab.disableCaching = in.readInt() == 1;
                tab.preload = in.readInt() == 1;
                return tab;
            }

            @Override
            public Tab[] newArray(int size) {
                return new Tab[size];
            }
        };
    }

    /**
     * An experience: its tabs, their order, and how it is presented. Settings the sitemap leaves
     * out stay Unset (or null), so the callers fall back to the {@link RalnevanWebViewConfig}.
     */
    public static final class Experience implements Parcelable {
        private final String name;
        private final LinkedHashMap<String, Tab> tabs = new LinkedHashMap<String, Tab>();
        private ArrayList<String> tabOrder = new ArrayList<String>();
        private PresentationMode presentationMode = PresentationMode.None;
        private Trilean transparentBackground = Trilean.Unset;
        private Trilean dismissOnTouchOutside = Trilean.Unset;
        private Trilean disableImplicitDismiss = Trilean.Unset;
        private Integer backgroundColor = null;
        private final EnumMap<Dimension, IntegerValue> dimensions = new EnumMap<Dimension, IntegerValue>(Dimension.class);

        public Experience(String name) {
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        public final void addTab(String tabName, Tab tab) {
            tabs.put(tabName, tab);
        }

        /**
         * @return the tab with that name, or null if the experience has none
         */
        public final Tab getTab(String tabName) {
            return tabs.get(tabName);
        }

        public final void setTabOrder(ArrayList<String> tabOrder) {
            this.tabOrder = tabOrder;
        }

        /**
         * The first tab of the tab order that the experience holds (the primary tab comes first),
         * else the first tab defined, else null.
         */
        public final Tab getDefaultTab() {
            for (String tabName : tabOrder) {
                if (tabs.containsKey(tabName)) {
                    return tabs.get(tabName);
                }
            }
            return tabs.isEmpty() ? null : tabs.values().iterator().next();
        }

        public final void setPresentationMode(PresentationMode presentationMode) {
            this.presentationMode = presentationMode;
        }

        public final PresentationMode getPresentationMode() {
            return presentationMode;
        }

        public final void setTransparentBackground(Trilean transparentBackground) {
            this.transparentBackground = transparentBackground;
        }

        public final Trilean getTransparentBackground() {
            return transparentBackground;
        }

        public final void setDismissOnTouchOutside(Trilean dismissOnTouchOutside) {
            this.dismissOnTouchOutside = dismissOnTouchOutside;
        }

        /**
         * Whether a touch outside the web view dismisses it (the sitemap's
         * x-android.dismissOnTouchOutside); Unset falls back to the config's show chrome.
         */
        public final Trilean getShowChrome() {
            return dismissOnTouchOutside;
        }

        public final void setDisableImplicitDismiss(Trilean disableImplicitDismiss) {
            this.disableImplicitDismiss = disableImplicitDismiss;
        }

        /**
         * Whether the experience keeps its window when its last tab is popped (the sitemap's
         * x-android.disableImplicitDismiss); Unset falls back to the config's full screen.
         */
        public final Trilean getFullScreen() {
            return disableImplicitDismiss;
        }

        /**
         * @param color a colour as Color.parseColor reads it, e.g. "#FF000000"; other text is
         *            logged and leaves the colour unset.
         */
        public final void setBackgroundColor(String color) {
            try {
                backgroundColor = Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Logger.warn("RalnevanWebViewExperience", "Invalid background color " + color + " for experience " + name);
            }
        }

        /**
         * @return the background colour, or null when none is set
         */
        public final Integer getBackgroundColor() {
            return backgroundColor;
        }

        public final void setDimension(Dimension dimension, int value, Unit unit) {
            dimensions.put(dimension, new IntegerValue(value, unit));
        }

        /**
         * @return the dimension, or null when the experience does not give it
         */
        public final IntegerValue getDimension(Dimension dimension) {
            return dimensions.get(dimension);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Written in the order CREATOR reads: name, tabs, tab order, mode, the three Trileans,
         * colour, then one IntegerValue per Dimension.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeInt(tabs.size());
            for (Tab tab : tabs.values()) {
                out.writeParcelable(tab, flags);
            }
            out.writeStringList(tabOrder);
            out.writeString(presentationMode.name());
            out.writeString(transparentBackground.name());
            out.writeString(dismissOnTouchOutside.name());
            out.writeString(disableImplicitDismiss.name());
            out.writeValue(backgroundColor);
            for (Dimension dimension : Dimension.values()) {
                IntegerValue.writeToParcel(dimensions.get(dimension), out);
            }
        }

        public static final Parcelable.Creator<Experience> CREATOR = new Parcelable.Creator<Experience>() {
            @Override
            public Experience createFromParcel(Parcel in) {
                final Experience experience = new Experience(in.readString());
                final int tabCount = in.readInt();
                for (int i = 0; i < tabCount; i++) {
                    final Tab tab = in.readParcelable(Tab.class.getClassLoader());
                    experience.addTab(tab.getName(), tab);
                }
                in.readStringList(experience.tabOrder);
                experience.presentationMode = PresentationMode.valueOf(in.readString());
                experience.transparentBackground = Trilean.valueOf(in.readString());
                experience.dismissOnTouchOutside = Trilean.valueOf(in.readString());
                experience.disableImplicitDismiss = Trilean.valueOf(in.readString());
                experience.backgroundColor = (Integer) in.readValue(Integer.class.getClassLoader());
                for (Dimension dimension : Dimension.values()) {
                    final IntegerValue value = IntegerValue.readFromParcel(in);
                    if (value != null) {
                        experience.dimensions.put(dimension, value);
                    }
                }
                return experience;
            }

            @Override
            public Experience[] newArray(int size) {
                return new Experience[size];
            }
        };
    }
}
