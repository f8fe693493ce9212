package com.ralnevan.global.android.ui.webview;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The experiences presented in the web view, most recent last, each with the tabs presented in
 * it and the options they were presented with. Each tab stands for one entry of the web view's
 * history. It is kept in the saved instance state, so it is Parcelable.
 */
final class RalnevanWebViewExperienceStack implements Parcelable {

    /** A tab presented in an experience, with its options. */
    private static final class TabEntry {
        final Tab tab;
        final JSONObject options;

        TabEntry(Tab tab, JSONObject options) {
            this.tab = tab;
            this.options = options;
        }
    }

    /** A presented experience, with its options and its tabs, most recent last. */
    private static final class ExperienceEntry {
        final Experience experience;
        JSONObject options;
        final ArrayList<TabEntry> tabs = new ArrayList<TabEntry>();

        ExperienceEntry(Experience experience, JSONObject options) {
            this.experience = experience;
            this.options = options;
        }
    }

    private final ArrayList<ExperienceEntry> entries = new ArrayList<ExperienceEntry>();
    /** The top tab at the last commit, and the one before it. */
    private Tab committedTab = null;
    private Tab lastTab = null;

    public RalnevanWebViewExperienceStack() {
    }

    private ExperienceEntry top() {
        return entries.isEmpty() ? null : entries.get(entries.size() - 1);
    }

    private TabEntry topTabEntry() {
        final ExperienceEntry top = top();
        return (top == null || top.tabs.isEmpty()) ? null : top.tabs.get(top.tabs.size() - 1);
    }

    /**
     * Pushes a tab. When the experience is already on top, the tab is added to it and its options
     * are replaced; otherwise the experience is pushed with the tab as its first one.
     */
    public final void push(Experience experience, JSONObject experienceOptions, Tab tab, JSONObject tabOptions) {
        ExperienceEntry top = top();
        if (top == null || top.experience != experience) {
            top = new ExperienceEntry(experience, experienceOptions);
            entries.add(top);
        } else {
            top.options = experienceOptions;
        }
        top.tabs.add(new TabEntry(tab, tabOptions));
    }

    /**
     * Removes the top tab of the top experience; the experience stays, even with no tab left.
     */
    public final void popTab() {
        final ExperienceEntry top = top();
        if (top != null && !top.tabs.isEmpty()) {
            top.tabs.remove(top.tabs.size() - 1);
        }
    }

    /**
     * Removes the top experience with all its tabs.
     */
    public final void popExperience() {
        if (!entries.isEmpty()) {
            entries.remove(entries.size() - 1);
        }
    }

    /**
     * Ends a change of the stack: the tab on top before the change becomes the last tab.
     */
    public final void commit() {
        lastTab = committedTab;
        committedTab = getTopTab();
    }

    /**
     * @return true when at most one experience is on the stack
     */
    public final boolean isLastExperience() {
        return entries.size() <= 1;
    }

    /**
     * @return the number of tabs presented in the top experience, 0 when there is none
     */
    public final int getTabCount() {
        final ExperienceEntry top = top();
        return top == null ? 0 : top.tabs.size();
    }

    public final Experience getTopExperience() {
        final ExperienceEntry top = top();
        return top == null ? null : top.experience;
    }

    public final JSONObject getExperienceOptions() {
        final ExperienceEntry top = top();
        return top == null ? null : top.options;
    }

    public final Tab getTopTab() {
        final TabEntry tab = topTabEntry();
        return tab == null ? null : tab.tab;
    }

    public final JSONObject getTabOptions() {
        final TabEntry tab = topTabEntry();
        return tab == null ? null : tab.options;
    }

    /**
     * @return the tab that was on top before the last committed change, or null
     */
    public final Tab getLastTab() {
        return lastTab;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private static void writeJson(Parcel out, JSONObject json) {
        out.writeString(json == null ? null : json.toString());
    }

    private static JSONObject readJson(Parcel in) {
        final String text = in.readString();
        try {
            return text == null ? null : new JSONObject(text);
        } catch (JSONException e) {
            Logger.error("RalnevanWebViewExperienceStack", "Unable to read options from parcel", e);
            return null;
        }
    }

    /**
     * Written in the order CREATOR reads: the experience count, then per experience the
     * experience, its options, the tab count and per tab the tab and its options; then the
     * committed and last tabs.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(entries.size());
        for (ExperienceEntry entry : entries) {
            out.writeParcelable(entry.experience, flags);
            writeJson(out, entry.options);
            out.writeInt(entry.tabs.size());
            for (TabEntry tab : entry.tabs) {
                out.writeParcelable(tab.tab, flags);
                writeJson(out, tab.options);
            }
        }
        out.writeParcelable(committedTab, flags);
        out.writeParcelable(lastTab, flags);
    }

    public static final Parcelable.Creator<RalnevanWebViewExperienceStack> CREATOR = new Parcelable.Creator<RalnevanWebViewExperienceStack>() {
        @Override
        public RalnevanWebViewExperienceStack createFromParcel(Parcel in) {
            final RalnevanWebViewExperienceStack stack = new RalnevanWebViewExperienceStack();
            final ClassLoader loader = Experience.class.getClassLoader();
            final int experienceCount = in.readInt();
            for (int e = 0; e < experienceCount; e++) {
                final Experience experience = in.readParcelable(loader);
                final ExperienceEntry entry = new ExperienceEntry(experience, readJson(in));
                final int tabCount = in.readInt();
                for (int t = 0; t < tabCount; t++) {
                    final Tab tab = in.readParcelable(loader);
                    entry.tabs.add(new TabEntry(tab, readJson(in)));
                }
                stack.entries.add(entry);
            }
            stack.committedTab = in.readParcelable(loader);
            stack.lastTab = in.readParcelable(loader);
            return stack;
        }

        @Override
        public RalnevanWebViewExperienceStack[] newArray(int size) {
            return new RalnevanWebViewExperienceStack[size];
        }
    };
}
