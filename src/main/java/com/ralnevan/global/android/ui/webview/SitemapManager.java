package com.ralnevan.global.android.ui.webview;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.ArchCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Dimension;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.PresentationMode;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Trilean;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewUtils.Unit;
import com.ralnevan.global.android.webview.WebviewUrlBuilder;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.util.ResourceLookup;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the following services for the ralnevan webview: - Parse sitemap.json
 * into a set of experiences
 * 
 * Downloads the sitemap.json to get experience details and caches it locally.
 * Scrapes the whole sitemap.json to build its own objects for faster lookup.
 */
public final class SitemapManager
{
    /**
     * Callback mechanism for the class to report status of asynchronous method.
     */
    public static interface SitemapCallback
    {

        /**
         * Async method that triggered callback has completed.
         * 
         * @param status
         *            success or an error
         * @param error
         *            if status is error, this non-null object will be present
         *            describing what the error is
         */
        public void onComplete(SimpleAPIStatus status, Error error);
    }

    // Supported experiences
    public static String registrationExperience = "Registration";
    public static String upgradeUserExperience = "UpgradeUser";
    public static String gamesListExperience = "GamesList";
    public static String currentUserProfileExperience = "CurrentUserProfile";
    public static String otherUserProfileExperience = "OtherUserProfile";
    public static String accountSettingsExperience = "AccountSettings";

    public static String ralnevanPlayerInviterExperience = "RalnevanPlayerInviter";
    public static String facebookPlayerInviterExperience = "FacebookPlayerInviter";

    public static String balanceWarningExperience = "BalanceWarning";

    /**
     * Shared state for the whole process. Both maps stay null until parseSitemap first runs, then
     * are replaced as a whole on every parse, never merged.
     */
    private static HashMap<String, Experience> experiences = null;
    // Map a tab ID to its primary experience's ID
    private static HashMap<String, String> tabExperienceIds = null;

    /**
     * Raw sitemap last parsed, including the __meta_data.source_uri entry that decides whether the
     * cached copy matches the current URL.
     */
    private static JSONObject sitemap = null;
    /**
     * True while one fetchSitemap call owns the download; every exit path of that download sets it
     * back to false.
     */
    private static AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Keyed by requestor ID, so a second request with the same ID replaces the first. Guarded by
     * its own monitor and emptied after each final notification.
     */
    private static HashMap<String, ListenerEntry> listeners 
            = new HashMap<String, ListenerEntry>();
    /**
     * Last reported percentage, so a requestor joining a download already under way is shown where
     * it stands.
     */
    private static int progress = 0;

    /**
     * Report if the sitemap is available. Will attempt to load the sitemap
     * from the local cache if it hasn't been loaded already.
     * 
     * @return true if sitemap is available, false otherwise
     */
    public static boolean isSitemapAvailable()
    {
        // The first query reads the cache file. A missing or malformed file leaves sitemap null,
        // and the next call tries again.
        if (sitemap == null)
        {
            loadSitemapFromCache();
        }
        return sitemap != null;
    }

    /**
     * Returns a map of all the supported experiences. The ID of
     * each experience is the name of the entry in sitemap.json that defines it.
     * 
     * @return a map of experiences, or null if not created by SDK
     */
    public static HashMap<String, Experience> getExperiences()
    {
        return experiences;
    }

    /**
     * Obtains an existing experience by its ID.
     * 
     * @param experienceId
     *            a valid experience ID.
     * @return the specified experience, or null if none exists
     */
    public static Experience getExperience(final String experienceId)
    {
        Experience namedExperience = null;
        if (isSitemapAvailable())
        {
            // A non-null sitemap is only ever set by parseSitemap, which also builds experiences,
            // so the map is non-null here.
            namedExperience = experiences.get(experienceId);
        }
        return namedExperience;
    }

    /**
     * Looks up the primary experience associated with a tab ID.
     * 
     * @param tabId
     *            an ID of a tab
     * @return the ID of the experience the tab exists in, or null if none
     */
    public static String getTabExperienceId(final String tabId)
    {
        // As getExperience, the sitemap is read from the cache if need be; without one no tab has
        // an experience. Tabs map to the resolved experience name, and only when listed in that
        // experience's tabOrder.
        return isSitemapAvailable() ? tabExperienceIds.get(tabId) : null;
    }

    /**
     * Generates a sitemap from a JSONObject created from a sitemap JSON file.
     * 
     * @param ssitemap
     *            a JSONObject with the most recent copy of the sitemap
     *            information.
     */
    private synchronized static void parseSitemap(
            final JSONObject ssitemap)
    {
        // Read sitemap into memory
        sitemap = ssitemap;
        // Parse the sitemap
        experiences = new HashMap<String, Experience>();
        // A null input leaves both maps empty rather than null, and sitemap null, so later lookups
        // find nothing.
        tabExperienceIds = new HashMap<String, String>();
        if (ssitemap != null)
        {
            // Do a single pass over the sitemap data (allows faster access)
            final HashMap<String, Object> flattenedSitemap
                    = new HashMap<String, Object>();
            // Keys become dot-joined paths from the root, e.g.
            // {"index":{"home":{"android":{"url":"u"}}}} yields "index.home.android.url" -> "u".
            // Arrays add a .count entry plus one entry per index.
            flattenSitemap(ssitemap, flattenedSitemap, "");
            // Generate experiences
            final ArrayList<String> experienceNames = getKeys(
                    ssitemap, "experiences");
            // getKeys returns keys reversed, so walking backwards restores the JSONObject
            // iterator's order.
            for (int eIdx = experienceNames.size() - 1; eIdx >= 0; eIdx--)
            {
                // Experiences are added to an ArrayList in reverse due to
                // getKeys implementation, so make sure we parse in right order
                final String expName = experienceNames.get(eIdx);
                final String TAG_EXP = "RalnevanWebViewSitemap";
                Logger.info(TAG_EXP, "Found experience " + expName);

                // Resolve pointers if any
                String resolvedExpName = expName;
                // List of experiences already visited, so we can detect loops.
                final ArrayList<String> visitedExperiences 
                        = new ArrayList<String>(1);
                // Seed visited experiences with the first experience.
                visitedExperiences.add(expName);
                // Continue until the value retrieved is not a string
                while (true)
                {
                    // An experience entry that is a string names another experience. Example:
                    // "A":"B" with B an object builds A from B's definition, still stored under
                    // the name A. A missing target or a cycle such as A -> B -> A drops the
                    // experience.
                    final Object resolver = getValue(ssitemap, 
                            "experiences", resolvedExpName);
                    if (resolver == null)
                    {
                        resolvedExpName = null;
                        break;
                    }
                    else if (!resolver.getClass().getCanonicalName().equals(
                            String.class.getCanonicalName()))
                    {
                        // Not a pointer, so we're done here.
                        break;
                    }
                    else
                    {
                        resolvedExpName = (String)resolver;
                        // Pointer, but is there a loop?
                        if (visitedExperiences.contains(resolvedExpName))
                        {
                            // Avoid an endless loop
                            resolvedExpName = null;
                            break;
                        }
                        else
                        {
                            // No loop detected, continue visiting pointers.
                            visitedExperiences.add(resolvedExpName);
                        }
                    }
                }
                // resolvedExpName is null only when the chain hit a missing entry or a cycle; such
                // experiences are skipped entirely.
                if (resolvedExpName != null)
                {
                    // Skip an experience that has already been added.
                    if (experiences.containsKey(expName))
                    {
                        // Next experience
                        continue;
                    }

                    // Generate experiences
                    // Create tabs	
                    final ArrayList<String> tabNames = getKeys(ssitemap,
                            "experiences", resolvedExpName, "tabs");
                    // With no tabs object, a single tab named after the resolved experience is
                    // used; its indexKey lookup then finds nothing and falls back to that same
                    // name.
                    if (tabNames.size() == 0)
                    {
                        Logger.warn(TAG_EXP, "Experience "
                                + resolvedExpName + " has no tabs defined.");
                        // A tab with the same name as the experience will be
                        // used.
                        tabNames.add(resolvedExpName);
                    }
                    final Experience newExperience = 
                            new Experience(expName);
                    String primaryTabId = null;

                    for (int tidx = 0; tidx < tabNames.size(); tidx++)
                    {
                        final String tabName = tabNames.get(tidx);
                        // Identify the index page
                        String indexKey = (String)lookupValue(flattenedSitemap,
                                String.class, null, 
                                "experiences", resolvedExpName, 
                                "tabs", tabName, "indexKey");
                        // By default a tab's own name is its index key. The primary tab is the one
                        // whose indexKey equals the experience's own unresolved name; if several
                        // match, the last one wins.
                        if (indexKey == null)
                        {
                            indexKey = tabName;
                        }
                        if (indexKey.equals(expName))
                        {
                            // This is the primary tab for the experience.
                            primaryTabId = tabName;
                        }

                        Logger.info(TAG_EXP, "Found tab " + tabName
                                + " with index key " + indexKey);

                        // Obtain page for tab. The Android value is used
                        // first, then the default.
                        final String[] platformTypes = { "android", "default" };
                        String url = null;
                        String selectedPlatform = null;
                        // If neither platform has a URL, selectedPlatform ends as "default" and
                        // the tab is still added, with a null URL.
                        for (int cidx = 0; cidx < platformTypes.length; cidx++)
                        {
                            selectedPlatform = platformTypes[cidx];
                            url = (String)lookupValue(flattenedSitemap,
                                    String.class, null, 
                                    "index", indexKey, 
                                    selectedPlatform, "url");
                            if (url != null)
                            {
                                // We found the URL for the appropriate platform!
                                break;
                            }
                        }
                        if (url == null)
                        {
                            Logger.warn(TAG_EXP, "Tab " + tabName
                                    + " in experience " + resolvedExpName
                                    + " has no URL!");
                        }

                        // The casts hold because lookupValue returns the Boolean default when the
                        // key is absent or holds another type, so missing or non-boolean values
                        // mean false.
                        final boolean disableCache = (Boolean)
                                lookupValue(flattenedSitemap,
                                Boolean.class, false, 
                                "index", indexKey, 
                                selectedPlatform, 
                                "disableCaching");
                        final boolean shouldPreload = (Boolean)
                                lookupValue(flattenedSitemap, Boolean.class, 
                                        false, 
                                "experiences", resolvedExpName, 
                                "tabs", tabName, 
                                "preload");
                        final Tab newTab = new Tab(tabName, url);
                        newTab.setDisableCaching(disableCache);
                        newTab.setPreload(shouldPreload);
                        newExperience.addTab(tabName, newTab);
                    }
                    try
                    {
                        // A missing value yields "", which valueOf rejects like any name that
                        // doesn't exactly match a constant, so the experience keeps its default
                        // mode.
                        newExperience.setPresentationMode(PresentationMode.valueOf(
                                (String)lookupValue(flattenedSitemap,
                                String.class, "",
                                        "experiences", resolvedExpName, 
                                        "presentationMode")));
                    }
                    catch (final IllegalArgumentException e)
                    {
                        // Ignore and keep the default
                    }
                    // Determine tab order
                    final int tabOrderSize = (Integer) lookupValue(
                            flattenedSitemap,
                            Integer.class, 0, 
                            "experiences", resolvedExpName, "tabOrder.count");
                    // tabOrder.count comes from flattenSitemap; e.g. "tabOrder":["home","friends"]
                    // gives count 2 plus "tabOrder.0"="home" and "tabOrder.1"="friends". A missing
                    // array gives 0.
                    ArrayList<String> tabOrder = new ArrayList<String>();
                    // The primary tab always comes first; tabOrder entries that repeat it, repeat
                    // each other or are not strings are skipped.
                    if (primaryTabId != null)
                    {
                        tabOrder.add(primaryTabId);
                    }
                    for (int torder = 0; torder < tabOrderSize; torder++)
                    {
                        final String tabOrderEntry = (String)lookupValue(
                                flattenedSitemap,
                                String.class, null, "experiences",
                                resolvedExpName, "tabOrder", String.valueOf(torder));
                        if (!(tabOrderEntry == null
                               || tabOrder.contains(tabOrderEntry)))
                        {
                            // Only tabs named in tabOrder are mapped in tabExperienceIds, so a
                            // primary tab missing from tabOrder is not mapped. A tab listed by
                            // several experiences keeps the last one parsed.
                            tabOrder.add(tabOrderEntry);
                            // Associate this tab ID with the current experience
                            tabExperienceIds.put(tabOrderEntry, resolvedExpName);

                            // Unknown entries stay in the order and are only logged, so the order
                            // may name a tab the experience lacks.
                            if (!tabNames.contains(tabOrderEntry))
                            {
                                // The tab order data is corrupt for this experience
                                final String message = "Tab order has entry "
                                        + tabOrderEntry
                                        + " which does not exist in "
                                        + resolvedExpName + "'s tab list!";
                                Logger.warn(TAG_EXP, message);
                            }
                        }
                    }

                    newExperience.setTabOrder(tabOrder);
                    // Transparent background
                    try
                    {
                        // Same pattern as presentationMode: absent or unrecognised text leaves the
                        // Trilean setting as it was.
                        newExperience.setTransparentBackground(Trilean.valueOf(
                                ((String)lookupValue(flattenedSitemap,
                                String.class, "",
                                "experiences", resolvedExpName,
                                "x-android.transparentBackground"))));
                    }
                    catch (final IllegalArgumentException e)
                    {
                        // Value was invalid, leave the setting untouched.
                    }
                    // Dismiss page on touch outside
                    try
                    {
                        newExperience.setDismissOnTouchOutside(Trilean.valueOf(
                                ((String)lookupValue(flattenedSitemap,
                                String.class, "",
                                "experiences", resolvedExpName,
                                "x-android.dismissOnTouchOutside"))));
                    }
                    catch (final IllegalArgumentException e)
                    {
                        // Value was invalid, leave the setting untouched.
                    }
                    // Disable implicit dismiss
                    try
                    {
                        newExperience.setDisableImplicitDismiss(Trilean.valueOf(
                                ((String)lookupValue(flattenedSitemap,
                                String.class, "",
                                "experiences", resolvedExpName,
                                "x-android.disableImplicitDismiss"))));
                    }
                    catch (final IllegalArgumentException e)
                    {
                        // Value was invalid, leave the setting untouched.
                    }
                    // Background color
                    final String color = (String)lookupValue(flattenedSitemap,
                            String.class, null,
                            "experiences", resolvedExpName,
                            "x-android.backgroundColor");
                    // The colour text is passed on as written; only a missing or non-string value
                    // is skipped.
                    if (color != null)
                    {
                        newExperience.setBackgroundColor(color);
                    }
                    // Size and orientation support
                    applyDimension(flattenedSitemap, newExperience, 
                            Dimension.X, resolvedExpName);
                    applyDimension(flattenedSitemap, newExperience, 
                            Dimension.Y, resolvedExpName);
                    applyDimension(flattenedSitemap, newExperience, 
                            Dimension.Width, resolvedExpName);
                    applyDimension(flattenedSitemap, newExperience, 
                            Dimension.Height, resolvedExpName);
                    // Stored under the unresolved name, so a pointer entry and its target become
                    // two separate Experience objects.
                    experiences.put(expName, newExperience);
                }
            }
        }
    }

    /**
     * Reads one presentation dimension of an experience from the flattened
     * sitemap and applies it to the experience if present.
     */
    private static void applyDimension(
            final HashMap<String, Object> flattenedSitemap,
            final Experience newExperience, final Dimension forField,
            final String resolvedExpName)
    {
        // Each dimension is a two-element array looked up under resolvedExpName, with the
        // lower-cased enum name as key; e.g. "width":[320,"px"] flattens to
        // "presentationDimensions.width.0"=320 and ".1"="px". A non-Integer first element such as
        // 0.5 leaves the dimension unset; a missing unit defaults to "px".
        Integer value = (Integer)lookupValue(flattenedSitemap,
                Integer.class, null,
                "experiences", resolvedExpName,
                "presentationDimensions", forField.name().toLowerCase(),
                "0");
        if (value != null)
        {
            Unit unit = Unit.fromString((String)lookupValue(flattenedSitemap,
                    String.class, "px",
                    "experiences", resolvedExpName,
                    "presentationDimensions", forField.name().toLowerCase(),
                    "1"), Unit.DeviceIndependentPixels);
            newExperience.setDimension(forField, value, unit);
        }
    }

    /**
     * Structure to coordinate callback methods for both listening to the async
     * download and provide progress updates to the UI.
     */
    private final static class ListenerEntry
    {
        /**
         * Either field may be null; every notification skips a null one.
         */
        SitemapCallback sitemapListener = null;
        ArchCallback archListener = null;

        public ListenerEntry(final SitemapCallback sitemapListener,
                final ArchCallback archListener)
        {
            this.sitemapListener = sitemapListener;
            this.archListener = archListener;
        }
    }

    /**
     * Enables a method to request verification of the sitemap file and gain
     * notification of when it's ready. Callback will be given to the UI object
     * that needs to be refreshed on changes.
     * 
     * @param requestorId
     *            - any unique String to identify this request
     * @param listener
     *            - the method to call once the sitemap is ready
     * @param archListener
     *            the architecture factory-linked method to receive update
     *            calls, like progress updates for downloading
     */
    public static void requestSitemap(
            final String requestorId,
            final SitemapCallback listener, ArchCallback archListener)
    {

        fetchSitemap(false, requestorId, listener, archListener);
    }

    /**
     * Notify all the objects waiting on a download release.
     * 
     * @param status
     *            The success status of the download
     */
    private static void notifyListeners(final SimpleAPIStatus status, Error error)
    {
        // Every pending requestor is notified once, then all are removed, so a later request must
        // register again. Callbacks run while the listeners lock is held.
        synchronized (listeners)
        {
            for (String listener : listeners.keySet())
            {
                if (listeners.get(listener).sitemapListener != null)
                {
                    Logger.debug(
                            "RalnevanWebViewSitemap",
                            "Notifying listener " + listener + " of status "
                                    + status);
                    listeners.get(listener).sitemapListener.onComplete(status, error);
                }
            }
            listeners.clear();
        }
    }

    /**
     * Update the progress of the download to any listening UI.
     * 
     * @param progressPercent
     *            A range between 0-100 that represents the completeness of the
     *            download.
     */
    private static void notifyProgress(final int progressPercent,
            final String message)
    {
        synchronized (listeners)
        {
            progress = progressPercent;
            for (String listener : listeners.keySet())
            {
                // Notify UI partner if supplied
                ArchCallback archListener = listeners.get(listener).archListener;
                if (archListener != null)
                {
                    archListener.startProgress(progressPercent);
                    // A null message updates only the percentage.
                    if (message != null)
                    {
                        archListener.setProgressMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Update any listening UI that the sitemap download has stopped
     */
    private static void notifyDownloadStopped()
    {
        synchronized (listeners)
        {
            for (String listener : listeners.keySet())
            {
                // Notify UI partner if supplied
                ArchCallback archListener = listeners.get(listener).archListener;
                if (archListener != null)
                {
                    archListener.hideProgress();
                }
            }
        }
    }

    /**
     * Downloads, parses, and verifies the sitemap file for the current
     * platform. Make sure Ralnevan.initialize is called before this method.
     * Progress updates can be received by the provided listener (handler will
     * clean up listener)
     * 
     * @param forceDownload
     *            - if TRUE, will download even if a cached copy from the same
     *            source is present
     * @param requestorId
     *            - any unique String to identify this request
     * @param listener
     *            - the method to call once the sitemap is ready
     * @param archListener
     *            the architecture factory-linked method to receive update
     *            calls, like progress updates for downloading
     */
    public static void fetchSitemap(
            final boolean forceDownload,
            final String requestorId,
            final SitemapCallback listener, ArchCallback archListener)
    {
        boolean queryServer = true;

        // Without initialization the listener is answered at once and never stored, so no later
        // download notifies it.
        if (!Ralnevan.isInitialized())
        {
            Logger.debug("RalnevanWebViewSitemap",
                    "Not downloading sitemap. Ralnevan not yet initialized.");
            if (listener != null)
            {
                listener.onComplete(SimpleAPIStatus.error, 
                        new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }
        else
        {

            // Store the listener to consolidate and clean up upon notification
            synchronized (listeners)
            {
                if (listeners.containsKey(requestorId))
                {
                    Logger.debug("RalnevanWebViewSitemap",
                            "Replacing as listener with ID " + requestorId);
                }
                else
                {
                    Logger.debug("RalnevanWebViewSitemap",
                            "Added as listener with ID " + requestorId);
                }
                // A repeated requestorId replaces the earlier entry, so only the latest callbacks
                // for that ID are notified.
                listeners.put(requestorId, new ListenerEntry(listener,
                        archListener));

            }

            // Are we already downloading?
            if (!downloading.compareAndSet(false, true))
            {
                // Already downloading; just report the current progress
                Logger.debug("RalnevanWebViewSitemap",
                        "Sitemap download in progress.");
                // Another call owns the download; this requestor is already registered and will be
                // notified when that download ends. Meanwhile it is shown the last stored
                // progress.
                String progMsg = RalnevanState
                        .getContext()
                        .getString(
                                ResourceLookup.getResourceId(RalnevanState.getContext(),
                                              "ralnevan_downloading_sitemap"));
                notifyProgress(progress, progMsg);
            }
            else
            {
                Logger.debug("RalnevanWebViewSitemap",
                        "Sitemap is not currently being downloaded.");
                // Compare the source of the cached sitemap with the current
                // sitemap URL.
                loadSitemapFromCache();
                // loadSitemapFromCache does nothing if a sitemap is already in memory, so the
                // comparison uses whichever copy is current.
                final String sitemapUrl = WebviewUrlBuilder.getSitemapUrl();
                String cacheSitemapUrl = null;
                if (sitemap != null)
                {
                    final JSONObject meta = sitemap.optJSONObject("__meta_data");
                    if (meta != null)
                    {
                        cacheSitemapUrl = meta.optString("source_uri", null);
                    }
                }

                // A sitemap without source metadata never matches, since equals(null) is false, so
                // it is downloaded again. A cache taken from a different URL is also replaced.
                if (sitemapUrl.equals(cacheSitemapUrl)
                        && !forceDownload)
                {
                    Logger.info("RalnevanWebViewSitemap",
                            "Skipping download of sitemap, "
                                    + "using cached version");
                    // Set this to false now since we're never going to get this
                    // back, otherwise it'll lock out future downloads.
                    downloading.set(false);
                    // The flag is cleared before notifying, so a request arriving after this is
                    // not treated as joining a download.
                    notifyListeners(SimpleAPIStatus.success, null);
                    queryServer = false;
                }

                if (queryServer)
                {
                    // Download the sitemap from the server
                    Logger.info("RalnevanWebViewSitemap",
                            "Downloading sitemap from " + sitemapUrl);
                    // Any cached sitemap stays loaded even though listeners receive an error here.
                    if (!RalnevanState.hasNetwork())
                    {
                        // Kick all listening UIs
                        notifyDownloadStopped();
                        downloading.set(false);
                        notifyListeners(SimpleAPIStatus.error,
                                new Error(ErrorMap.NETWORK_UNAVAILABLE));
                    }
                    else
                    {
                        NetworkClient client = null;
                        try
                        {
                            client = RalnevanState.createDefaultConnection().getClient(2);
                        }
                        catch (final InvalidCredentialsConfigurationException ex)
                        {
                            // Kick all listening UIs
                            notifyDownloadStopped();
                            downloading.set(false);
                            notifyListeners(
                                    SimpleAPIStatus.error, 
                                    new Error(ErrorMap.INVALID_CONFIGURATION)
                                    );
                            // The return is needed because client is null past this point.
                            return;
                        }
                        // Progress restarts at 0 for this download; later milestones are 40, 60,
                        // 80 and 100.
                        notifyProgress(0, RalnevanState
                                .getContext()
                                .getString(
                                        ResourceLookup
                                                .getResourceId(RalnevanState
                                                        .getContext(),
                                                        "ralnevan_downloading_sitemap")));

                        final HttpRequest request = new HttpRequest();
                        request.setPath(sitemapUrl);
                        client.sendRequest(request, new JsonResponseListener()
                        {
                            @Override
                            public void onSuccess(final JSONObject obj)
                            {
                                synchronized (listeners)
                                {
                                    progress = 40;
                                    for (String listener : listeners.keySet())
                                    {
                                        // Notify UI partner if supplied
                                        ArchCallback archListener = listeners
                                                .get(listener).archListener;
                                        if (archListener != null)
                                        {
                                            archListener.updateProgress(40);
                                        }
                                    }
                                }
                                JSONObject meta = new JSONObject();
                                try
                                {
                                    // The source URL is stamped before parsing and caching, so the
                                    // next fetchSitemap can compare it. If this fails the sitemap
                                    // is still used, but it will be downloaded again next time.
                                    meta.put("source_uri", sitemapUrl);
                                    obj.put("__meta_data", meta);
                                }
                                catch (final JSONException ex)
                                {
                                    Logger.error("RalnevanWebViewSitemap",
                                            "Failed to add metadata to "
                                                    + "sitemap");
                                }

                                synchronized (listeners)
                                {
                                    progress = 60;
                                    for (String listener : listeners.keySet())
                                    {
                                        // Notify UI partner if supplied
                                        ArchCallback archListener = listeners
                                                .get(listener).archListener;
                                        if (archListener != null)
                                        {
                                            archListener.updateProgress(60);
                                        }
                                    }
                                }

                                // Parse the response and build the sitemap
                                parseSitemap(obj);

                                // parseSitemap has already replaced the in-memory sitemap and
                                // experiences; the cache write below uses that same object.
                                synchronized (listeners)
                                {
                                    progress = 80;
                                    for (String listener : listeners.keySet())
                                    {
                                        // Notify UI partner if supplied
                                        ArchCallback archListener = listeners
                                                .get(listener).archListener;
                                        if (archListener != null)
                                        {
                                            archListener.updateProgress(80);
                                        }
                                    }
                                }

                                // Write sitemap to local cache
                                if (sitemap != null)
                                {
                                    FileOutputStream fos = null;
                                    try
                                    {
                                        // Mode 0 is Context.MODE_PRIVATE: the file is private to
                                        // the app and replaced on each write.
                                        fos = RalnevanState.getContext()
                                                .openFileOutput(
                                                        "RalnevanWebViewSitemapData",
                                                        0);
                                        // Written with the default charset; loadSitemapFromCache
                                        // decodes with the same default.
                                        fos.write(sitemap.toString()
                                                .getBytes());
                                        fos.close();
                                        Logger.info("RalnevanWebViewSitemap",
                                                "Sitemap written to cache");
                                    }
                                    catch (final Exception e)
                                    {
                                        final String msg = "Failed to save "
                                                + "sitemap to cache";
                                        Logger.warn("RalnevanWebViewSitemap",
                                                msg, e);
                                    }
                                    finally
                                    {
                                        // Closing again after the explicit close covers the path
                                        // where write throws.
                                        RalnevanWebViewUtils.closeStream(fos);
                                    }
                                }
                                else
                                {
                                    Logger.debug(
                                            "RalnevanWebViewSitemap",
                                            "No sitemap to write to cache!"
                                                    + " Ignoring request.");
                                }

                                // All done, final alert
                                synchronized (listeners)
                                {
                                    progress = 100;
                                    for (String listener : listeners
                                            .keySet())
                                    {
                                        // Notify UI partner if supplied
                                        ArchCallback archListener = listeners
                                                .get(listener).archListener;
                                        if (archListener != null)
                                        {
                                            archListener.updateProgress(100);
                                        }
                                    }
                                }

                                Logger.info("RalnevanJsonHttpResponseHandler",
                                        "Completed downloading sitemap");
                                // Order: stop the progress UI, clear the flag, then notify and
                                // drop the listeners.
                                notifyDownloadStopped();
                                downloading.set(false);
                                notifyListeners(SimpleAPIStatus.success, null);
                            }

                            @Override
                            public void onFailure(Error error, final JSONObject response)
                            {
                                // All done, final alert
                                synchronized (listeners)
                                {
                                    // Progress is reported as 100 even on failure, so the UI
                                    // reaches its end state; the existing sitemap is not changed.
                                    progress = 100;
                                    for (String listener : listeners
                                            .keySet())
                                    {
                                        // Notify UI partner if supplied
                                        ArchCallback archListener = listeners
                                                .get(listener).archListener;
                                        if (archListener != null)
                                        {
                                            archListener.updateProgress(100);
                                        }
                                    }
                                }
                                Logger.error("RalnevanJsonHttpResponseHandler", "Invalid response from server, "
                                        + response);
                                notifyDownloadStopped();
                                downloading.set(false);
                                notifyListeners(SimpleAPIStatus.error, error);
                            }
                        });
                    }
                }
            }

        }
    }

    private static boolean loadSitemapFromCache()
    {
        // Returns true when a sitemap was already in memory, without touching the file.
        boolean loaded = true;
        if (sitemap == null)
        {
            FileInputStream fis = null;
            ByteArrayOutputStream baos = null;
            try
            {
                fis = RalnevanState.getContext().openFileInput(
                        "RalnevanWebViewSitemapData");
                baos = new ByteArrayOutputStream();
                final byte[] buffer = new byte[512];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, bytesRead);
                }
                // Parsing the cached text rebuilds experiences just as a download does; the cached
                // copy still carries its __meta_data.
                parseSitemap(new JSONObject(baos.toString()));
                Logger.info("RalnevanWebViewSitemap",
                        "Sitemap read from cache");
            }
            catch (final FileNotFoundException e)
            {
                // Not created yet!
                Logger.debug("RalnevanWebViewSitemap",
                        "No sitemap cache file to load.");
                loaded = false;
            }
            catch (final JSONException e)
            {
                // Something is broken with the cache, nuke it & allow download.
                Logger.warn("RalnevanWebViewSitemap",
                        "Sitemap content is malformed!", e);
                // Deleting the file and parsing null leaves empty maps and a null sitemap, so the
                // next fetch downloads instead of rereading the bad file.
                RalnevanState.getContext().deleteFile(
                        "RalnevanWebViewSitemapData");
                parseSitemap(null);
                loaded = false;
            }
            catch (final Exception e)
            {
                // IO problems with reading the cache
                Logger.warn("RalnevanWebViewSitemap",
                        "Failed to load sitemap from cache", e);
                // Other failures keep the file, so a later call reads it again.
                loaded = false;
            }
            finally
            {
                // Make sure to close the streams if they are open.
                RalnevanWebViewUtils.closeStream(baos);
                RalnevanWebViewUtils.closeStream(fis);
            }
        }
        return loaded;
    }

    /**
     * Do a lookup on the flattened sitemap data.
     * 
     * @param data
     *            - the generated map of the sitemap contents
     * @param type
     *            - the kind of object expected, or null if not checking
     * @param defaultValue
     *            - a value to return if lookup fails
     * @param keys
     *            - an array of keys to retrieve the value specified
     * @return the object for the given key set, or defaultValue if lookup
     *         failed
     */
    private static Object lookupValue(final HashMap<String, Object> data,
            final Class<?> type, final Object defaultValue,
            final String... keys)
    {
        // keys must hold at least one element. Keys are joined with dots, so ("a","b.c") and
        // ("a.b","c") name the same entry, matching how flattenSitemap builds paths.
        final StringBuffer keypath = new StringBuffer(keys[0]);
        for (int i = 1; i < keys.length; i++)
        {
            keypath.append('.');
            keypath.append(keys[i]);
        }
        Object value = defaultValue;
        final String key = keypath.toString();
        if (data.containsKey(key))
        {
            value = data.get(key);
            if (type != null)
            {
                // The type check uses the exact class: a JSON null (JSONObject.NULL), or a number
                // stored as Long or Double where Integer is asked for, yields the default.
                Class<?> foundType = value.getClass();
                if (!(type.getCanonicalName().equals(
                        foundType.getCanonicalName())))
                {
                    value = defaultValue;
                }
            }
        }
        return value;

    }

    /**
     * Iterate over a JSONObject and flatten it into a single-level map, using
     * period-delimited keys. Should be used to shrink the depth of the
     * JSONObject by multiple levels for faster access of values.
     * 
     * @param data
     *            - the base JSONObject to crunch down
     * @param results
     *            - the map to populate with flattened values
     * @param prefixKey
     *            - a key name to prepend this value with
     */
    private static void flattenSitemap(final JSONObject data,
            final HashMap<String, Object> results, final String prefixKey)
    {
        if (data != null)
        {
            final Iterator<String> keys = data.keys();
            while (keys.hasNext())
            {
                final String key = keys.next();
                // JSON nulls come back as JSONObject.NULL, not null, so they are kept as ordinary
                // values.
                Object value = data.opt(key);
                if (value != null)
                {
                    final Class<?> type = value.getClass();
                    // Nested objects recurse with the key appended; the substring(1) calls drop
                    // the leading dot added at the top level.
                    if (type == JSONObject.class)
                    {
                        flattenSitemap((JSONObject) value, results, prefixKey
                                + "." + key);
                    }
                    else if (type == JSONArray.class)
                    {
                        // Array elements are stored as they are, so an object inside an array is
                        // not flattened further.
                        JSONArray array = (JSONArray) value;
                        // Include a special key value with the number of items
                        // in the array under the key {arraykey}.count
                        final int arraySize = array.length();
                        results.put(
                                prefixKey.substring(1) + "." + key + ".count",
                                arraySize);
                        // After adding the size, be sure to copy over the
                        // array's values
                        for (int arrayIdx = 0; arrayIdx < array.length(); ++arrayIdx)
                        {
                            value = array.opt(arrayIdx);
                            if (value != null)
                            {
                                results.put(prefixKey.substring(1) + "." + key
                                        + "." + arrayIdx, value);
                            }
                        }
                    }
                    else
                    {
                        results.put(prefixKey.substring(1) + "." + key, value);
                    }
                }
            }
        }
    }

    /**
     * Provide utility to get a list of all keys from a level of JSONObject.
     * 
     * @param root
     *            the root object to get a list of keys from
     * @param paths
     *            an array of keys that leads to the root
     * @return ArrayList of all the keys contained in the root object or empty
     *         if not found
     */
    private static ArrayList<String> getKeys(final JSONObject root,
            final String... paths)
    {
        ArrayList<String> keys = new ArrayList<String>();
        JSONObject node = root;

        // With no paths the loop never runs and the list is empty.
        for (int i = 0; i < paths.length; i++)
        {
            // optJSONObject yields null for a missing key or a non-object value, such as a pointer
            // experience that is a string, and the result is then empty.
            node = node.optJSONObject(paths[i]);

            if (node == null)
            {
                break;
            }
            // We've reached the end
            if (i == paths.length - 1)
            {
                final Iterator<String> iterator = node.keys();
                while (iterator.hasNext())
                {
                    // Add to front, so the keys end up in reverse order
                    keys.add(0, iterator.next());
                }
            }
        }
        return keys;
    }

    /**
     * Traverse tree of JSONObjects using a set of keys. Returns null if the
     * value was not found at given path.
     * 
     * @param root
     *            the root object whose tree we will travel to find the key
     * @param paths
     *            an array of keys that leads to the desired value
     * @return the Object at the desired key, or null if not found
     */
    private static Object getValue(final JSONObject root,
            final String... paths)
    {
        Object obj = root;
        final String nullTypeName = JSONObject.class.getCanonicalName();
        for (int i = 0; i < paths.length; i++)
        {
            final String path = paths[i];
            // Only descend while the current value is a JSONObject
            final String actualTypeName = obj.getClass().getCanonicalName();
            // When a non-object is reached before the last key, the remaining keys are skipped and
            // that value is returned as is; e.g. ("experiences","A") with "experiences" a string
            // returns that string.
            if (actualTypeName.equals(nullTypeName))
            {
                obj = ((JSONObject) obj).opt(path);
            }

            if (obj == null)
            {
                break;
            }
        }
        return obj;
    }
}
