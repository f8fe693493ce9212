package com.ralnevan.global.android.ui.webview;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.DeviceInfo;
import com.ralnevan.global.android.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The RalnevanWebViewConfig is the supporting class which contains various
 * options for an experience, including a URL and a mode of presentation.
 * <p/>
 * It is intended to be passed to com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity.
 * <p/>
 * Below is an example of how this might be called, as well as several
 * possible configurations:
 * <p/>
 * <pre>
 * {@code	RalnevanWebViewConfig config = new RalnevanWebViewConfig()
 * 		.withUrl(url)
 * 		.withPresentationMode(RalnevanWebViewExperience.PresentationMode.FullScreen)
 * 		.withShowChrome(false)
 * 		.disableDismissable();
 * }
 * RalnevanWebViewActivity.launch(activity, config, responseId);
 * </pre>
 */
public class RalnevanWebViewConfig implements Parcelable {
    /**
     * Both styles start at the default and are replaced only by withPresentationMode or
     * unparceling.
     */
    private RalnevanWebViewExperience.PresentationStyle landscapePresentationStyle = RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;
    private RalnevanWebViewExperience.PresentationStyle portraitPresentationStyle = RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;
    private RalnevanWebViewExperience.PresentationMode presentationMode = RalnevanWebViewExperience.PresentationMode.None;

    /**
     * Defaults: dismissable, chrome shown, not full screen, black background. All of these
     * travel through the parcel.
     */
    private boolean dismissable = true;
    private boolean showChrome = true;
    private boolean fullScreen = false;
    private int backgroundColor = Color.BLACK;

    private String url = null;
    private String fallbackUrl = null;
    /**
     * Holds a copy of the sitemap's entries taken at construction. The Experience objects
     * themselves are shared, not copied.
     */
    private HashMap<String, RalnevanWebViewExperience.Experience> experiences = new HashMap<String, RalnevanWebViewExperience.Experience>();
    private JSONObject options = null;

    public RalnevanWebViewConfig() {
        // A null sitemap leaves the map empty.
        HashMap<String, RalnevanWebViewExperience.Experience> sitemap = SitemapManager.getExperiences();

        // Populate experiences from sitemap
        if (null != sitemap) {
            Iterator<String> iter = sitemap.keySet().iterator();

            while (iter.hasNext()) {
                final String eid = iter.next();
                final RalnevanWebViewExperience.Experience exp = sitemap.get(eid);
                experiences.put(eid, exp);
            }
        }
    }

    /**
     * Sets the PresentationMode that the RalnevanWebViewActivity associated with
     * an PresentationStyle should follow. <br/>
     * <br/>
     * The default PresentationMode is PresentationMode.None, which resets both
     * presentation styles to the default presentation style.
     */
    public final RalnevanWebViewConfig withPresentationMode(RalnevanWebViewExperience.PresentationMode mode) {
        presentationMode = mode;
        // None resets both styles to the default. Any other mode takes both styles from the mode
        // itself.
        if (presentationMode == RalnevanWebViewExperience.PresentationMode.None) {
            landscapePresentationStyle = RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;
            portraitPresentationStyle = RalnevanWebViewExperience.DEFAULT_PRESENTATION_STYLE;
            Logger.info("RalnevanWebViewConfig", "Presentation styles: landscape " + landscapePresentationStyle + ", portrait " + portraitPresentationStyle + " (reset based on presentation mode None)");
        } else {
            landscapePresentationStyle = presentationMode.landscapePresentationStyle();
            portraitPresentationStyle = presentationMode.portraitPresentationStyle();
            // The tablet check only affects the log text.
            Logger.info("RalnevanWebViewConfig", "Presentation styles: landscape " + landscapePresentationStyle + ", portrait " + portraitPresentationStyle + " (based on presentation mode " + this.presentationMode + " on " + (DeviceInfo.isTablet(RalnevanState.getContext()) ? "xlarge" : "non-xlarge") + ")");
        }
        return this;
    }

    /**
     * Gets the PresentationStyle associated with this experience's
     * RalnevanWebViewActivity configuration.
     */
    public final RalnevanWebViewExperience.PresentationStyle getLandscapePresentationStyle() {
        return landscapePresentationStyle;
    }

    /**
     * Gets the PresentationStyle associated with this experience's
     * RalnevanWebViewActivity configuration.
     */
    public final RalnevanWebViewExperience.PresentationStyle getPortraitPresentationStyle() {
        return portraitPresentationStyle;
    }

    /**
     * Disables the ability to dismiss the RalnevanWebViewActivity.
     */
    public final RalnevanWebViewConfig disableDismissable() {
        dismissable = false;
        return this;
    }

    /**
     * If the RalnevanWebViewActivity is dismissable
     */
    public final boolean isDismissable() {
        return dismissable;
    }

    /**
     * Show the UI chrome elements (i.e. Back/Forward buttons, window handle, and title)
     * in the RalnevanWebViewActivity.
     * <br/>
     * By default, an RalnevanWebViewActivity shows chrome elements.
     */
    public final RalnevanWebViewConfig withShowChrome(boolean show) {
        showChrome = show;
        return this;
    }

    /**
     * Whether or not chrome elements are shown in this RalnevanWebViewActivity.
     */
    public final boolean isShowChrome() {
        return showChrome;
    }

    /**
     * Whether the RalnevanWebViewActivity runs full screen.
     */
    public final boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Color which the RalnevanWebViewActivity should use for its background.
     */
    public final int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The URL to be loaded by this experience, without a fallback URL.
     * <br/>
     * This call is equivalent to calling withUrls(url, null).
     */
    public final RalnevanWebViewConfig withUrl(String url) {
        return withUrls(url, null);
    }

    /**
     * The URL to be loaded by this experience, with a fallback URL if the first
     * URL cannot be loaded or cannot be handled by this RalnevanWebViewActivity.
     */
    public final RalnevanWebViewConfig withUrls(String url, String fallbackUrl) {
        this.url = url;
        this.fallbackUrl = fallbackUrl;
        return this;
    }

    /**
     * The URL to be loaded by this experience.
     */
    public final String getUrl() {
        return url;
    }

    /**
     * The fallback URL to be loaded by this experience (if the first URL cannot be loaded).
     */
    public final String getFallbackUrl() {
        return fallbackUrl;
    }

    /**
     * Returns the experience associated with the provided experience ID.
     *
     * @return Returns the experience associated with the provided experience
     * ID or null.
     */
    public final RalnevanWebViewExperience.Experience getExperience(final String experienceId) {
        //look up an override first
        RalnevanWebViewExperience.Experience experience = SitemapManager.getExperience(experienceId);

        if (null == experience) {
            experience = experiences.get(experienceId);
        }

        return experience;
    }

    /**
     * Provide additional configuration to this experience instance. Options
     * should be provided as a JSONObject, and are parsed as key:value pairs.
     */
    public final RalnevanWebViewConfig withOptions(JSONObject options) {
        this.options = options;
        return this;
    }

    /**
     * Returns the JSONObject representing the additional configuration options
     * supplied for this experience. If no options have been set, this method
     * will return a new empty JSONObject instead.
     */
    public final JSONObject getOptions() {
        // When options are unset, each call returns a fresh empty object, so changes made to it
        // are not kept.
        return options != null ? options : new JSONObject();
    }

    /*********************** Parcelable implementation ***********************/
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is the wire format, and the Parcel constructor must read in the same order:
     * three enum names, the colour, three flags as 0/1, url, fallbackUrl, a count followed by
     * id/experience pairs, then the options JSON text.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(landscapePresentationStyle.name());
        parcel.writeString(portraitPresentationStyle.name());
        parcel.writeString(presentationMode.name());

        parcel.writeInt(backgroundColor);
        parcel.writeInt(dismissable ? 1 : 0);
        parcel.writeInt(showChrome ? 1 : 0);
        parcel.writeInt(fullScreen ? 1 : 0);
        parcel.writeString(url);
        parcel.writeString(fallbackUrl);

        parcel.writeInt(experiences.size());
        for (final Map.Entry<String, RalnevanWebViewExperience.Experience> entry : experiences.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeParcelable(entry.getValue(), 0);
        }

        // getOptions ensures unset options are written as "{}" rather than null.
        parcel.writeString(this.getOptions().toString());
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The public constructor is not
     * run, so the sitemap is not consulted.
     */
    private RalnevanWebViewConfig(Parcel in) {
        try {
            // An unknown name is logged, and the field keeps its initialiser default.
            landscapePresentationStyle = RalnevanWebViewExperience.PresentationStyle.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            Logger.error("RalnevanWebViewConfig", "Unable to read landscape presentation style from parcel", e);
        }

        try {
            portraitPresentationStyle = RalnevanWebViewExperience.PresentationStyle.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            Logger.error("RalnevanWebViewConfig", "Unable to read portrait presentation style from parcel", e);
        }

        try {
            presentationMode = RalnevanWebViewExperience.PresentationMode.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            Logger.error("RalnevanWebViewConfig", "Unable to read presentation mode from parcel", e);
        }

        backgroundColor = in.readInt();
        // Only 1 reads as true; any other value reads as false.
        dismissable = (in.readInt() == 1) ? true : false;
        showChrome = (in.readInt() == 1) ? true : false;
        fullScreen = (in.readInt() == 1) ? true : false;
        // Java evaluates arguments left to right, so the first string read is url and the second
        // is fallbackUrl, matching the write order.
        withUrls(in.readString(), in.readString());

        int numExperiences = in.readInt();
        final HashMap<String, RalnevanWebViewExperience.Experience> experiences = new HashMap<String, RalnevanWebViewExperience.Experience>(numExperiences);

        for (int i = 0; i < numExperiences; i++) {
            String experienceId = in.readString();
            // Experience's class loader is passed so its Parcelable creator can be found.
            RalnevanWebViewExperience.Experience value = in.readParcelable(RalnevanWebViewExperience.Experience.class.getClassLoader());
            experiences.put(experienceId, value);
        }
        // Replaces the field's empty initial map with the entries read from the parcel.
        this.experiences = experiences;

        try {
            // Unparseable text leaves options null, and getOptions then returns an empty object.
            options = new JSONObject(in.readString());
        } catch (JSONException e) {
            Logger.error("RalnevanWebViewConfig", "Unable to read experience options from parcel");
        }
    }

    /**
     * Required by Parcelable; getParcelableExtra in RalnevanWebViewActivity rebuilds the config
     * through it.
     */
    public static final Parcelable.Creator<RalnevanWebViewConfig> CREATOR = new Parcelable.Creator<RalnevanWebViewConfig>() {
        @Override
        public RalnevanWebViewConfig createFromParcel(Parcel in) {
            return new RalnevanWebViewConfig(in);
        }

        @Override
        public RalnevanWebViewConfig[] newArray(int size) {
            return new RalnevanWebViewConfig[size];
        }
    };
}
