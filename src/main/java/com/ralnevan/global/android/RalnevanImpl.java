/*
 * Holds the SDK's single entry-point object and the process-wide static state behind it. Loading
 * the class registers the singleton and a RalnevanState callback object with the Ralnevan facade.
 * initialize runs startSession once per process: it persists the init parameters to
 * SharedPreferences, builds the app configuration, credentials and event reporting in
 * configureServices, and then attempts a login with the saved session. The SessionHandler is
 * created lazily and carries ordered lists of login and logout callbacks that update the shared
 * session, analytics, purchases and listeners. Login screens run in a web view activity whose
 * result comes back as a local broadcast tagged with a random response id, and the loginInFlight
 * flag and UiVisibility gate allow one login flow and one screen at a time.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsActivity;
import com.ralnevan.android.analytics.internal.AnalyticsActivityManager;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.android.analytics.internal.EventReporterSessionFactory;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.DefaultBankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.PurchaseProcessor;
import com.ralnevan.global.android.bank.RetryTransactionService;
import com.ralnevan.global.android.bank.iab.IInAppBillingServiceFactory;
import com.ralnevan.global.android.bank.iab.PurchaseObserver;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.c2dm.RegistrationChecker;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.RalnevanNotifications;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.FacebookSessionSingleton;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.SessionHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.social.util.SocialIdentity;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;
import com.ralnevan.global.android.ui.DefaultDialogFactory;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivityShard;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience;
import com.ralnevan.global.android.ui.webview.SitemapManager;
import com.ralnevan.global.android.webview.WebviewUrlBuilder;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.us.android.data.SystemMessage;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.WWRalnevan;
import com.ralnevan.ww.android.analytics.ApplicationLifecycleAnalytics;
import com.ralnevan.ww.android.analytics.LifecycleAnalytics;
import com.ralnevan.ww.android.network.DefaultNetworkClient;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.NetworkClientFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.HashUtil;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebManager;
import com.ralnevan.ww.android.util.ResourceLookup;
import com.ralnevan.ww.android.util.ToastMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton implementation of RalnevanCore whose instance methods mostly read or forward to the
 * static fields of RalnevanState, so every caller sees the same process-wide values.
 */
public class RalnevanImpl implements RalnevanCore {
    /**
     * INSTANCE is assigned before the static block runs, so the block below registers a fully
     * constructed object. Its constructor already triggers RalnevanState class initialization.
     */
    private static RalnevanImpl INSTANCE = new RalnevanImpl();
    /**
     * Instance field, but it is written only by configureServices through getInstance(); it stays
     * null until the first configuration, so getServerMode returns null before then.
     */
    private ServerMode           serverMode;

    static {
        // Publishes the singleton to the facade, then installs a new RalnevanState as the account
        // API callback; RalnevanState keeps its data in static fields, so this instance shares
        // state with any other.
        Ralnevan.setRalnevanImpl(INSTANCE);
        Ralnevan.__private.setCallbackImpl(new RalnevanState());
    }

    /**
     * ensureConnectionFactory does nothing once networkFactory exists, so networkFactory is
     * non-null from class load on; createConnection still needs eventSession, which exists only
     * after configureServices.
     */
    private RalnevanImpl() {
        RalnevanState.ensureConnectionFactory();
    }

    public static RalnevanImpl getInstance() {
        return INSTANCE;
    }

    /**
     * currentActivity is set before startSession because startSession and loginWithExistingSession
     * read it for the development toast, the welcome toast and the purchase coordinator. If
     * startSession throws, the sitemap fetch and the retry alarm are skipped. If the SDK is
     * already initialized, startSession returns at once, and the sitemap is fetched again and a
     * new alarm replaces the old one.
     */
    @Override
    final public void initialize(Activity activity, ServerMode serverMode, String appKey, String appVersion,
            String socialConsumerKey, String socialConsumerSecret) throws IEventReporter.EventReportException,
            InvalidParameterException {
        RalnevanState.currentActivity = activity;

        RalnevanState.startSession(activity, serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);

        RalnevanState.showSiteMap();

        RalnevanState.retryAlarm = new RalnevanAlarm(
                RalnevanAlarmReceiver.class.getName(),
                RetryTransactionService.class.getName());

        // The resource holds a whole number of minutes, and multiplying by 60 * 1000 yields
        // milliseconds despite the variable name; for example "5" gives 5 * 60000 = 300000.
        // Integer.valueOf throws NumberFormatException on a non-numeric string, and values above
        // 35791 minutes overflow int, because 35792 * 60000 exceeds 2147483647.
        int restartSeconds = Integer.valueOf(RalnevanResource
                .getString(RalnevanResource.getStringId("ralnevan_retry_timer_mins"))) * 60 * 1000;
        // The alarm gets the application context rather than the activity, so it does not hold a
        // reference to the activity that started it.
        RalnevanState.retryAlarm.initialize(activity.getApplicationContext(), restartSeconds, true);

        Logger.info("RalnevanImpl", "Initializing ralnevan NDK version: " + getSDKVersion());
    }

    @Override
    final public void onPause() {
        // Forwards the pause to the manager that holds every activity created through
        // createAnalyticsActivity, then to the app lifecycle listener that configureServices
        // built. Before initialization, only a log line is written.
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onPause();
            RalnevanState.analyticsListener.onPause();
        } else {
            Logger.info("RalnevanImpl", "Ralnevan has not been initialized yet.");
        }
    }

    @Override
    final public void onResume() {
        // Mirrors onPause, resuming the analytics activities and the lifecycle listener; before
        // initialization it only logs.
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onResume();
            RalnevanState.analyticsListener.onResume();
        } else {
            Logger.info("RalnevanImpl", "Ralnevan has not been initialized yet.");
        }
    }

    @Override
    final public void onStop() {
        // Stops the registered analytics activities; the lifecycle listener receives no stop call
        // here.
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onStop();
        } else {
            Logger.info("RalnevanImpl", "Ralnevan has not been initialized yet.");
        }
    }

    @Override
    final public void onDestroy() {
        // Sends the manager the same onStop call that onStop sends, so the manager gets no
        // separate destroy signal.
        if (Ralnevan.isInitialized()) {
            AnalyticsActivityManager.getInstance().onStop();
        } else {
            Logger.info("RalnevanImpl", "Ralnevan has not been initialized yet.");
        }
    }

    @Override
    final public void onRestart() {
        if (Ralnevan.isInitialized()) {
            // Forwards restart to the analytics manager only; before initialization it only logs.
            AnalyticsActivityManager.getInstance().onRestart();
        } else {
            Logger.info("RalnevanImpl", "Ralnevan has not been initialized yet.");
        }
    }

    @Override
    final public String getSDKVersion() {
        // Reads the version from a string resource, so it comes from the packaged resources, not
        // from code.
        return RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_sdkVersion"));
    }

    @Override
    public final String getAppVersion() {
        // appConfig is created in configureServices, so calling this before the first
        // configuration throws NullPointerException.
        return RalnevanState.appConfig.getAppVersion();
    }

    @Override
    public final String getAppKey() {
        // Like getAppVersion, this depends on appConfig and throws NullPointerException before
        // configuration.
        return RalnevanState.appConfig.getAppKey();
    }

    @Override
    public final boolean isInitialized() {
        // startSession sets this flag at the start of initialization and clears it only if
        // configureServices throws, so a caller can see true while setup is still running.
        return RalnevanState.initialized.get();
    }

    @Override
    public final ServerMode getServerMode() {
        // Returns the mode stored by configureServices, or null before it has run.
        return this.serverMode;
    }

    @Override
    public final IAnalyticsActivity newAnalyticsActivity() {
        // Unnamed activities get an empty name; like the named variant, this throws
        // RuntimeException before the event reporter factory exists.
        return RalnevanState.createAnalyticsActivity("");
    }

    @Override
    public final IAnalyticsActivity newNamedAnalyticsActivity(String name) {
        // Creates and registers an analytics activity under the given name with the manager that
        // receives the lifecycle forwarding.
        return RalnevanState.createAnalyticsActivity(name);
    }

    @Override
    public final String getRalnevanVendorId() {
        // The result is a hash of the device's Wi-Fi MAC address. Any missing step (no
        // WifiManager, no connection info, or a null address) leaves the input empty, so such
        // devices all share the hash of the empty string. currentActivity must be set, or
        // getSystemService throws NullPointerException.
        String macAddress = "";

        WifiManager wifiManager = (WifiManager) RalnevanState.currentActivity.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
                if (macAddress == null) {
                    macAddress = "";
                }
            }
        }

        // Hash the lower-cased MAC address (empty when none is available)
        return HashUtil.hash(macAddress.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public final Context getApplicationContext() {
        // Returns the application context of whatever context attachContext stored, or null if
        // none has been attached yet.
        Context ctx = RalnevanState.getContext();
        return (ctx == null ? null : ctx.getApplicationContext());
    }

    /**
     * Static container class for Ralnevan state and the account API callbacks.
     */
    public static final class RalnevanState implements RalnevanCore.AccountApi {
        /**
         * Built fresh on each configureServices call and also handed to WWRalnevan; the URLs and
         * keys inside it come from the init parameters.
         */
        private static AppConfig                      appConfig;
        /**
         * Set by attachContext from either initialize or initializeFromSavedParams; hasNetwork,
         * ErrorMap.Init and the login broadcast registration all read it.
         */
        private static Context                        appContext;
        /**
         * The single session object shared with WWRalnevan; configureServices resets it, and
         * successful logins update it with credentials, user and cookies.
         */
        static final Session                          session              = new Session();
        /**
         * Rebuilt on every configureServices call and used by onPause and onResume.
         */
        private static LifecycleAnalytics             analyticsListener;
        /**
         * Gate for startSession: compareAndSet from false to true lets one caller perform
         * initialization.
         */
        private static AtomicBoolean                  initialized          = new AtomicBoolean(false);
        private static IInAppBillingServiceFactory    billingFactory       = null;
        /**
         * Created once, on the first configureServices call; connections, the session handler and
         * several reports depend on it.
         */
        private static IEventReporterSession          eventSession;
        /**
         * Created once by configureServices; its absence makes createAnalyticsActivity throw and
         * the logout callback log an error.
         */
        static EventReporterSessionFactory            eventReporterFactory;
        private static NetworkClientFactory           networkFactory;
        /**
         * Last activity passed to initialize; used for UI-thread toasts, purchase coordination and
         * system message queuing, and may be null before initialize.
         */
        static Activity                               currentActivity      = null;
        /**
         * Copy-on-write lists let the login callback iterate over a snapshot while other threads
         * add or remove listeners.
         */
        static List<ActivityLifeCycleListener>        loginListeners       = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
        static List<ActivityLifeCycleListener>        logoutListeners      = new CopyOnWriteArrayList<ActivityLifeCycleListener>();
        /**
         * Shared UI gate that openLoginWebView checks before launching and that the result
         * receiver clears.
         */
        public static final UiVisibility              visibility           = new UiVisibility();
        /**
         * App-wide analytics activity, started once in configureServices and kept for the life of
         * the process.
         */
        private static IAnalyticsActivity             analyticsActivity;
        private static PurchaseObserver               purchaseVerifier;
        /**
         * Set with compareAndSet by showLogin and openLoginDialog and cleared when the login flow
         * ends, so at most one login flow runs at a time.
         */
        public final static AtomicBoolean             loginInFlight        = new AtomicBoolean(false);
        /**
         * Created lazily and once by the synchronized getSessionHandler.
         */
        private static SessionHandler                 sessionHandler       = null;
        /**
         * Replaced on every initialize call with a new alarm built for the retry receiver and
         * service.
         */
        private static RalnevanAlarm                    retryAlarm;

        // BEGIN API Callback
        @Override
        final public void attemptToReestablishSession(final Ralnevan.__private.IAttemptToReestablishSessionCallback callback) {
            // Converts the three-way session result into the facade's form: success reports true,
            // cancel becomes an error carrying LOGINREG_LOGIN_CANCELLED, and error passes the
            // original Error on; in both failure cases the flag is false.
            loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {

                @Override
                public void onComplete(final CancelableAPIStatus status, Error ex,
                        SessionData sessionData, Credentials cred, CookieStore cookieStore) {
                    switch (status) {
                        case success:
                            callback.onResult(SimpleAPIStatus.success, null, true);
                            break;
                        case cancel:
                            callback.onResult(SimpleAPIStatus.error,
                                    new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED), false);
                            break;
                        case error:
                            callback.onResult(SimpleAPIStatus.error, ex, false);
                            break;
                        default:
                            throw new RuntimeException("Unexpected API Status");
                    }
                }
            });
        }

        // END API Callback

        public static void loginWithExistingSession(final SessionHandler.ILoginWithExistingSessionCallback callback) {
        	// The side effects below (welcome toast, notification, analytics report, purchase
        	// coordinator) run before the caller's callback, so the caller sees a session that has
        	// already been announced.
        	Logger.debug("RalnevanImpl", "Attempting to login with existing session");
            try {
                RalnevanState.getSessionHandler().loginWithExistingSession(
                    new SessionHandler.ILoginWithExistingSessionCallback() {

                            @Override
                            public void onComplete(CancelableAPIStatus status, Error ex, SessionData sessionData, Credentials cred, CookieStore cookieStore) {
                                // Errors are logged but not handled here; the status and error
                                // still reach the caller's callback below.
                                if (ex != null) {
                                    Logger.error("RalnevanImpl",
                                            "Failed to login with existing session - " + ex.getDescription(), ex);
                                }

                                // On success sessionData and its user are dereferenced directly,
                                // so the handler must supply them with a success status.
                                if (status == CancelableAPIStatus.success) {
                                    Logger.debug("RalnevanImpl", "User from existing session was " +
                                        sessionData.user.getNickname());
                                    // Saved guest credentials are read from the app context to
                                    // detect whether the restored user is the locally saved guest
                                    // account.
                                    final String guestName = MBUUser.getSavedGuestUsername(appContext);
                                    final String guestSecret = MBUUser.getSavedGuestSecret(appContext);

                                    // The welcome-back toast appears only when both saved guest
                                    // values are non-empty and the guest name equals the restored
                                    // nickname; for example, a saved guest "g1" restoring user
                                    // "g1" gets the toast, but restoring "alice" does not.
                                    // currentActivity must be non-null on this path, because the
                                    // toast is posted to its UI thread.
                                    if (guestName != null && guestSecret != null && guestName.length() > 0 && guestSecret.length() > 0
                                            && guestName.equals(sessionData.user.getNickname())) {
                                        currentActivity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    String actionStr = RalnevanResource.getString(RalnevanResource
                                                            .getStringId("ralnevan_welcome_back_guest_username"));

                                                    String replaceStr = guestName;
                                                    // Every occurrence of the placeholder token in the
                                                    // localized message is replaced with the guest name
                                                    // before the toast is shown.
                                                    actionStr = actionStr.replaceAll("__guestusername__", replaceStr);
                                                    ToastMessage.makeText(appContext, actionStr).show();
                                                }
                                            });
                                    }
                                    // The session-reestablished notification is posted before the
                                    // analytics report; if the report throws, the exception is
                                    // only logged and the caller's callback still runs.
                                    try {
                                        NotificationCenter.__private
                                                .getInstance()
                                                .postNotification(
                                                        AuthNotifications.UserSessionReestablished.__private
                                                                .newInstance());
                                        RalnevanState.getEventSession().report(new AnalyticsEvent("ReturningUserLoggedIn"));
                                    } catch (IEventReporter.EventReportException e) {
                                        Logger.error("RalnevanImpl", e.getMessage());
                                    }
                                }

                                // Runs for every outcome, not just success, whenever an activity
                                // is set; the created coordinator is not kept.
                                if (currentActivity != null) {
                                    new CreditPurchaseCoordinator(currentActivity, DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(true, true), null);
                                }

                                // The caller always receives the handler's original status and
                                // data, unchanged by the steps above.
                                callback.onComplete(status, ex, sessionData, cred, cookieStore);
                            }
                        });
            } catch (InvalidConfigurationException e) {
                // A missing configuration is reported through the same callback as NO_CONSUMER_KEY
                // with null session data, credentials and cookies, so callers handle one path for
                // all outcomes.
                callback.onComplete(CancelableAPIStatus.error,
                    new Error(ErrorMap.NO_CONSUMER_KEY, e), null, null, null);
            }
        }

        private static void configureServices(ServerMode serverMode, String appKey, String appVersion, String socialConsumerKey,
                String socialConsumerSecret) throws InvalidParameterException, IEventReporter.EventReportException {
            try {
                // Stores the mode on the singleton; the URLs and the event server selection below
                // read it back through getServerMode.
                RalnevanImpl.getInstance().serverMode = serverMode;
            } catch (Exception e) {
                Logger.error("RalnevanImpl", "Received exception", e);
                throw new InvalidParameterException(RalnevanResource.getStringId("ralnevan_missing_server_mode"));
            }

            // A new AppConfig replaces any previous one, and the server URLs are taken from the
            // chosen mode, so changing the mode changes both endpoints.
            appConfig = new AppConfig();
            appConfig.setAppKey(appKey);
            appConfig.setAppVersion(appVersion);
            appConfig.setSocialServerUrl(RalnevanImpl.getInstance().getServerMode().getSocialServerUrl());

            appConfig.setBankServerUrl(RalnevanImpl.getInstance().getServerMode().getBankServerUrl());
            appConfig.setConsumerKey(socialConsumerKey);
            appConfig.setConsumerSecret(socialConsumerSecret);

            WWRalnevan.setAppConfig(appConfig);

            // ErrorMap.Init needs appContext, so attachContext must run before configureServices;
            // both startSession and initializeFromSavedParams call it first.
            ErrorMap.Init(appContext);

            // The session starts over with only the consumer key and secret, no user and an empty
            // cookie store; a later successful login fills in the user.
            Credentials cred = new Credentials();
            cred.setConsumerKey(appConfig.getConsumerKey());
            cred.setConsumerSecret(appConfig.getConsumerSecret());

            RalnevanState.session.update(cred, null, new BasicCookieStore());

            WWRalnevan.setSession(RalnevanState.session);

            String appId = appConfig.getAppKey();
            String appVer = appConfig.getAppVersion();

            ServerMode env = RalnevanImpl.getInstance().getServerMode();
            EventReporterSessionFactory.TargetServer testServer;
            // Maps the server mode to an event server: SANDBOX and DEVELOPMENT share the sandbox,
            // STAGING and PRODUCTION map to themselves, and any other value throws
            // InvalidParameterException.
            if (env == ServerMode.SANDBOX || env == ServerMode.DEVELOPMENT) {
                testServer = EventReporterSessionFactory.TargetServer.sandbox;
            } else if (env == ServerMode.STAGING) {
                testServer = EventReporterSessionFactory.TargetServer.staging;
            } else if (env == ServerMode.PRODUCTION) {
                testServer = EventReporterSessionFactory.TargetServer.production;
            } else {
                throw new InvalidParameterException(RalnevanResource.getStringId("ralnevan_invalid_server_mode"));
            }

            // The factory, the event session and the app-wide analytics activity are each created
            // once. Calling configureServices again keeps them, so ralnevanBoot is reported only
            // once per process.
            if (eventReporterFactory == null) {
                // The factory gets the app id and version as they are on the first call; later
                // calls with other values do not rebuild it.
                eventReporterFactory = new EventReporterSessionFactory(testServer, "US", appId,
                        appVer, RalnevanImpl.getInstance().getSDKVersion(), WebviewUrlBuilder.getBaseUrl(), appContext);
            }

            if (eventSession == null) {
                // The reporting session is created from the factory and reports ralnevanBoot right
                // away, so this runs only after the factory exists.
                eventSession = eventReporterFactory.createSession("Ralnevan");
                eventSession.report(new AnalyticsEvent("ralnevanBoot"));
            }

            // Create the analytics activity for the entire app
            if (analyticsActivity == null) {
                // Must come after the factory is created, because createAnalyticsActivity throws
                // while eventReporterFactory is null.
                analyticsActivity = RalnevanImpl.getInstance().newNamedAnalyticsActivity("Game");
                analyticsActivity.onStart();
            }

            // Unlike the objects above, the lifecycle listener is replaced on each call; the cast
            // requires the attached context's application context to be an Application.
            analyticsListener = new ApplicationLifecycleAnalytics((Application) RalnevanImpl.getInstance()
                    .getApplicationContext());
        }

        public static void initializeFromSavedParams(Context context) throws InvalidParameterException,
                IEventReporter.EventReportException {
            // Rebuilds the configuration from the values startSession stored, for code that has
            // only a Context. It does not set the initialized flag, so isInitialized stays false
            // unless startSession runs.
            attachContext(context);
            SharedPreferences initParams = context.getSharedPreferences("initParams", Context.MODE_PRIVATE);
            // -1 marks a missing mode, since a stored ordinal is never negative.
            int serverModeOrdinal = initParams.getInt("serverMode", -1);
            String appKey = initParams.getString("appKey", null);
            String appVersion = initParams.getString("appVersion", null);
            String socialConsumerKey = initParams.getString("socialConsumerKey", null);
            String socialConsumerSecret = initParams.getString("socialConsumerSecret", null);
            // A missing value in any of the five entries fails the whole restore with an
            // InvalidParameterException carrying no message.
            if (serverModeOrdinal == -1 || appKey == null || appVersion == null || socialConsumerKey == null
                    || socialConsumerSecret == null) {
                throw new InvalidParameterException();
            }
            // The stored ordinal is an index into ServerMode.values(); it stays meaningful only
            // while the enum keeps its order, and an out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            configureServices(ServerMode.values()[serverModeOrdinal], appKey, appVersion, socialConsumerKey,
                    socialConsumerSecret);
        }

        // BEGIN API Callback
        public static void loginWithSocialAccount(String socialType, String socialId, String consumerKey,
                String consumerSecret, final SocialLoginCallback callback) throws InvalidConfigurationException {
            // Before initialization, the caller gets RALNEVAN_NOT_INITIALIZED with null data and
            // no request is made; getSessionHandler can still throw InvalidConfigurationException
            // out of this method.
            if (!initialized.get()) {
                callback.onComplete(CancelableAPIStatus.error,
                    new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null, null, null);
            } else {
                // The social identity is built from the id, type and consumer secret, and the
                // request goes to the configured social server for this app key.
                RalnevanState.getSessionHandler().loginWithSocialAccount(
                    new SocialIdentity(socialId, socialType, consumerSecret), consumerKey,
                    appConfig.getSocialServerUrl(),
                    appConfig.getAppKey(),
                    new SessionHandler.ILoginWithSocialAccountCallback() {

                        @Override
                        public void onComplete(CancelableAPIStatus status, Error ex,
                                SessionData sessionData, Credentials cred, CookieStore cookieStore) {
                            // The shared session is updated before the caller is told, so the
                            // callback already sees the new user, credentials and cookies.
                            if (status == CancelableAPIStatus.success){
                                RalnevanState.getSession().update(cred, sessionData.user, cookieStore);
                            }

                            callback.onComplete(status, ex, sessionData, cred, cookieStore);
                        }
                        
                        @Override
                        public void onRegistrationRequired(Error ex, UserData userData) {
                            // A registration-required result is forwarded unchanged so the caller
                            // can start a registration with the returned user data.
                            callback.onRegistrationRequired(ex, userData);
                        }
                    });
            }
        }

        @Override
        final public void loginWithUsernameAndPassword(String emailUsername, String password,
                final Ralnevan.__private.ILoginWithUsernameAndPasswordCallback callback) {
            // Before initialization, the caller gets RALNEVAN_NOT_INITIALIZED and no request is
            // made.
            if (!initialized.get()) {
                callback.onResult(SimpleAPIStatus.error, new Error(
                    ErrorMap.RALNEVAN_NOT_INITIALIZED));
            } else {
                try {
                    // Status mapping matches attemptToReestablishSession: cancel becomes an error
                    // carrying LOGINREG_LOGIN_CANCELLED, and success passes a null error.
                    RalnevanState.getSessionHandler()
                            .loginWithUsernameAndPassword(emailUsername, password,
                                            new SessionHandler.ILoginWithUsernameAndPasswordCallback() {

                                                @Override
                                                public void onComplete(
													final CancelableAPIStatus status,
                                                    Error ex,
                                                    SessionData sessionData,
                                                    Credentials cred, 
                                                    CookieStore cookieStore) {
                                                    switch (status) {
                                                        case success:
                                                            callback.onResult(SimpleAPIStatus.success, null);
                                                            break;
                                                        case cancel:
                                                            callback.onResult(SimpleAPIStatus.error, new Error(
                                                                    ErrorMap.LOGINREG_LOGIN_CANCELLED));
                                                            break;
                                                        case error:
                                                            callback.onResult(SimpleAPIStatus.error, ex);
                                                            break;
                                                        default:
                                                            throw new RuntimeException("Unexpected API Status");
                                                    }
                                                }
                                            });
                } catch (InvalidConfigurationException e) {
                    // A configuration failure from getSessionHandler is reported as INVALID_DATA
                    // with the exception attached.
                    callback.onResult(SimpleAPIStatus.error, new Error(
                        ErrorMap.INVALID_DATA, e));
                }
            }
        }

        @Override
        final public void registerUser(final String nickname, String password, String email, int emailOptIn,
                final Ralnevan.__private.IRegisterUserCallback callback) {
            // Unlike the login methods, there is no initialized check here; getSessionHandler runs
            // with whatever state exists.
            MBUUser user = new MBUUser();
            user.setNickname(nickname);
            user.setPassword(password);
            user.setEmail(email);
            // Any non-zero opt-in counts as true, so 1 and 2 both opt in and only 0 opts out.
            user.setEmailOptIn(emailOptIn != 0);

            try {
                RalnevanState.getSessionHandler().registerNewUser(user, new SessionHandler.IRegisterNewUserCallback() {
                    @Override
                    public void onComplete(final CancelableAPIStatus status, Error ex, SessionData sessionData,
                            Credentials cred, CookieStore cookieStore) {
                        switch (status) {
                            case success:
                                callback.onResult(SimpleAPIStatus.success, null);
                                break;
                            case cancel:
                                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
                                break;
                            case error:
                                callback.onResult(SimpleAPIStatus.error, ex);
                                break;
                            default:
                                throw new RuntimeException("Unexpected API Status");
                        }
                    }
                });
            } catch (InvalidConfigurationException e) {
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e));
            }
        }

        @Override
        final public void registerGuestUser(final Ralnevan.__private.IRegisterGuestUserCallback callback) {
            try {
                // Creates a guest account with no caller-supplied data; the result uses the same
                // three-way mapping as registerUser.
                getSessionHandler().registerNewGuestUser(new SessionHandler.IRegisterNewGuestUserCallback() {

                    @Override
                    public void onComplete(final CancelableAPIStatus status, Error ex, SessionData sessionData,
                            Credentials cred, CookieStore cookieStore) {
                        switch (status) {
                            case success:
                                callback.onResult(SimpleAPIStatus.success, null);
                                break;
                            case cancel:
                                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_LOGIN_CANCELLED));
                                break;
                            case error:
                                callback.onResult(SimpleAPIStatus.error, ex);
                                break;
                            default:
                                throw new RuntimeException("Unexpected API Status");
                        }
                    }
                });
            } catch (InvalidConfigurationException e) {
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e));
            }
        }

        @Override
        final public void forgotPasswordForEmail(final String emailAddress,
                final Ralnevan.__private.IForgotPasswordForEmailCallback callback) {
            try {
                // The reset result needs no conversion, because both callbacks use
                // SimpleAPIStatus.
                SessionHandler.IForgotPasswordCallback passwordCallback = new SessionHandler.IForgotPasswordCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus apiStatus, Error ex) {
                        callback.onResult(apiStatus, ex);
                    }
                };
                RalnevanState.getSessionHandler().requestPasswordReset(emailAddress, passwordCallback);
            } catch (InvalidConfigurationException e) {
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e));
            }
        }

        @Override
        final public void loginWithFacebook(final Ralnevan.__private.ILoginToRalnevanWithFacebookCallback apiCallback) {
            // The session reports results through two overloads: the six-argument one carries a
            // normal outcome, and the two-argument one carries an error code that changes the
            // login status.
            FacebookSession.ILoginToRalnevanWithFacebookCallback callback = new FacebookSession.ILoginToRalnevanWithFacebookCallback() {
                @Override
                public void onResult(CancelableAPIStatus status, Error ex,
                        JSONObject jsonobj, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                    switch (status) {
                        case success:
                            // On success the error from the session is passed through as given,
                            // rather than replaced with null.
                            apiCallback.onResult(Ralnevan.__private.RalnevanFacebookLoginStatus.success, ex, jsonobj);
                            break;
                        case cancel:
                            apiCallback.onResult(Ralnevan.__private.RalnevanFacebookLoginStatus.cancelled, new Error(
                                    ErrorMap.LOGINREG_LOGIN_CANCELLED), null);
                            break;
                        case error:
                            apiCallback.onResult(Ralnevan.__private.RalnevanFacebookLoginStatus.error, ex, null);
                            break;
                        default:
                            throw new RuntimeException("Unexpected API Status");
                    }
                }

                @Override
                public void onResult(Error ex, JSONObject jsonobj) {
                    // The error code chooses the status: 106 maps to takenEmailAddress and 117 to
                    // newEmailAddress, both with the JSON payload, and any other code becomes a
                    // plain error without it. ex must be non-null on this path.
                    switch (ex.getCode()) {
                        case 106:
                            apiCallback.onResult(Ralnevan.__private.RalnevanFacebookLoginStatus.takenEmailAddress, ex, jsonobj);
                            break;
                        case 117:
                            apiCallback.onResult(Ralnevan.__private.RalnevanFacebookLoginStatus.newEmailAddress, ex, jsonobj);
                            break;
                        default:
                            apiCallback.onResult(Ralnevan.__private.RalnevanFacebookLoginStatus.error, ex, null);
                            break;
                    }
                }
            };
            FacebookSessionSingleton.getInstance().loginToRalnevan(callback);
        }

        @Override
        final public void registerUserWithFacebook(String facebookID, String facebookToken, String email,
                String nickname, String accountPassword, String countryCode,
                boolean receiveMarketingEmails, Ralnevan.__private.IRegisterUserWithFacebookCallback callback) {
            // Passes every registration field and the caller's callback straight to the Facebook
            // session singleton, with no mapping here.
            FacebookSessionSingleton.getInstance().registerUser(facebookID, facebookToken, email, nickname,
                    accountPassword, countryCode, receiveMarketingEmails, callback);
        }

        @Override
        final public void testRemoteGamername(String gamername,
                final Ralnevan.__private.ITestRemoteGamernameCallback callback) {
            try {
                // The response handler has three outcomes: a taken name returns suggestions,
                // success returns no error, and an error passes the server error on.
                getSessionHandler().validateGamerTag(gamername,
                    new IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler() {

                        @Override
                        public void onNameTaken(Collection<String> suggestions) {
                            // The suggestions are copied into a new ArrayList, so the caller gets
                            // its own list rather than the handler's collection.
                            callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_NAME_TAKEN),
                                    new ArrayList<String>(suggestions));
                            
                        }

                        @Override
                        public void onSuccess() {
                            callback.onResult(SimpleAPIStatus.success, null, null);
                        }

                        @Override
                        public void onError(Error error) {
                            callback.onResult(SimpleAPIStatus.error, error, null);
                        }
                    }
                );
            } catch (InvalidConfigurationException e) {
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA, e),
                        null);
            } catch (InvalidCredentialsConfigurationException e) {
                // A credentials configuration failure is reported to the caller as
                // RALNEVAN_NOT_INITIALIZED with the exception attached.
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED,
                        e), null);
            }
        }

        @Override
        final public void testRemoteEmailAddress(String emailAddress,
                final Ralnevan.__private.ITestRemoteEmailAddressCallback callback) {
            try {
                // Email validation mirrors testRemoteGamername but has no suggestion list.
                getSessionHandler().validateEmail(emailAddress,
                        new IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler() {
                            @Override
                            public void onSuccess() {
                                callback.onResult(SimpleAPIStatus.success, null);
                            }

                            @Override
                            public void onError(Error error) {
                                callback.onResult(SimpleAPIStatus.error, error);
                            }
                        });
            } catch (InvalidConfigurationException e) {
                // Unlike testRemoteGamername, both failure paths print the stack trace and build
                // the Error without attaching the exception.
                e.printStackTrace();
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            } catch (InvalidCredentialsConfigurationException e) {
                e.printStackTrace();
                callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED));
            }
        }

        // BEGIN API Callback
        @Override
        final public void selectAccount(String selectedUserId) {
            try {
                // The selected user id is recorded through the event session created in
                // configureServices; a reporting failure is logged, and the caller gets no error.
                eventSession.recordEvent(selectedUserId);
            } catch (IEventReporter.EventReportException e) {
                Logger.error("RalnevanImpl", "Event could not be recorded.", e);
            }
        }

        // END API Callback

        public static void addLifeCycleListener(ActivityLifeCycleListener listener) {
            // Listeners added here receive onUserLogin from the last onLogin callback in
            // getSessionHandler, once each however often they are added.
            if (!loginListeners.contains(listener)) loginListeners.add(listener);
        }

        /**
         * Checks are ordered: without initialization it fails with COMMON_APIINVALID_SESSION, and
         * no in-flight claim is made; otherwise loginInFlight is claimed, and openLoginWebView or
         * its result receiver releases it.
         */
        public static void showLogin(final Activity activity, final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
            if (!Ralnevan.isInitialized()) {
                handler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
            } else if (!loginInFlight.compareAndSet(false, true)) {
                handler.onError(new Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
            } else {
                HashMap<String, String> opts = new HashMap<String, String>();
                // Fixed options passed to the web view as JSON, marking this as an optional
                // upgrade-style login.
                opts.put("UPGRADE_EXPERIENCE", "upgrade");
                opts.put("LOGIN_OPTIONALITY", "optional");

                openLoginWebView(activity, opts, handler);
            }
        }

        /**
         * Tries the stored session before showing any UI, and opens the login web view only if
         * that fails. The in-flight flag stays claimed across both paths and is released by the
         * promotion callback or by openLoginWebView.
         */
        public static void openLoginDialog(final Activity activity, final HashMap<String, String> options,
                final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
            if (!Ralnevan.isInitialized()) {
                handler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
            } else if (!loginInFlight.compareAndSet(false, true)) {
                handler.onError(new Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
            } else {
                // Used only from the success path below, so in practice only its success branch
                // runs, which fetches the current user for the handler.
                final SessionHandler.IOnLoginCallback loginHandler = new SessionHandler.IOnLoginCallback() {

                    @Override
                    public void onComplete(
                        CancelableAPIStatus status,
                        Error ex,
                        SessionData sessionData, 
                        Credentials credentials, 
                        CookieStore cookieStore) {
                        switch (status) {
                            case success:
                                Logger.debug("RalnevanImpl", "InternalOnLoginResponseHandler: onComplete");
                                completeWithCurrentUser(handler);
                                break;
    
                            case cancel:
                                Logger.debug("RalnevanImpl", "InternalOnLoginResponseHandler: onCancel");
                                handler.onCancel();
                                break;
    
                            case error:
                                Logger.error("RalnevanImpl", "InternalOnLoginResponseHandler: error: ", ex);
                                handler.onError(ex);
                                break;

                            default:
                                break;
                        }
                    }
                };

                RalnevanState.loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {

                    @Override
                    public void onComplete(
                        final CancelableAPIStatus status,
                        final Error ex,
                        final SessionData sessionData, 
                        final Credentials credentials, 
                        final CookieStore cookieStore) {
                        if (status == CancelableAPIStatus.success) {
                            // a valid session exists, show promotion campaign
                            Logger.debug("RalnevanImpl", "OpenLoginDialog success");
                            // The flag is cleared only when the promotion screen completes, so
                            // another login attempt made while it is showing fails with
                            // LOGINREG_ALREADY_IN_FLIGHT.
                            RalnevanWebManager.open(activity, RalnevanWebManager.Action.PROMOTION, new RalnevanWebManager.Callback() {
                                @Override
                                public void onComplete() {
                                    // just pass on the parameters we got
                                    loginInFlight.set(false);
                                    loginHandler.onComplete(status, ex, sessionData, credentials, cookieStore);
                                }
                            });
                        } else {
                            // We either failed or have no valid session stored
                            Logger.error("RalnevanImpl", "tryReestablishSession reports: " + status + ";. Ignoring and opening login activity", ex);
                            // offer login dialog to replace session
                            openLoginWebView(activity, options, handler);
                        }
                    }
                });
            }
        }

        public static void removeLifeCycleListener(ActivityLifeCycleListener listener) {
            // Removes only from loginListeners; nothing here touches logoutListeners.
            loginListeners.remove(listener);
        }

        public static void showSiteMap() {
            Logger.info("RalnevanImpl", "Downloading site map.");
            // The result is only logged, so a failed sitemap download does not stop
            // initialization; on failure the error object must be non-null for its message to be
            // read.
            SitemapManager.fetchSitemap(true, "RalnevanInitialize", new SitemapManager.SitemapCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error error) {
                    if (SimpleAPIStatus.success == status) {
                        Logger.info("RalnevanImpl", "Sitemap was downloaded.");
                    } else {
                        Logger.error("RalnevanImpl", "Error downloading sitemap: " + error.getMessage());
                    }
                }
            }, null);
        }

        private static void attachContext(Context context) {
            // Stored in both places so this class and WWRalnevan refer to the same context.
            appContext = context;
            WWRalnevan.setContext(context);
        }

        @Override
        public final boolean isSessionValid() {
            // Valid means initialized, active and with a user; the session configureServices
            // creates holds only consumer credentials and no user, so it is not yet valid.
            return Ralnevan.isInitialized() && session != null && session.isActive() && session.getUser() != null;
        }

        public static void startSession(Context context, final ServerMode serverMode, String appKey, String appVersion,
                String socialConsumerKey, String socialConsumerSecret) throws IEventReporter.EventReportException,
                InvalidParameterException {

            // Only the first call that gets through configureServices initializes. Later calls
            // return at once and their arguments are discarded, even if they differ.
            if (initialized.compareAndSet(false, true)) {
                attachContext(context);

                // Parameters are committed synchronously before configuration, so
                // initializeFromSavedParams can read them even if configureServices fails below.
                SharedPreferences initParams = context.getApplicationContext().getSharedPreferences("initParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = initParams.edit();
                editor.putInt("serverMode", serverMode.ordinal());
                editor.putString("appKey", appKey);
                editor.putString("appVersion", appVersion);
                editor.putString("socialConsumerKey", socialConsumerKey);
                editor.putString("socialConsumerSecret", socialConsumerSecret);
                editor.commit();

                // A new verifier is created once per successful start, inside the initialization
                // gate.
                purchaseVerifier = new PurchaseVerifier();

                // If configureServices throws, the finally block clears initialized so a later
                // call can retry, and the exception still reaches the caller.
                boolean configured = false;
                try {
                    configureServices(serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);
                    configured = true;
                } finally {
                    if (!configured) {
                        initialized.set(false);
                    }
                }
                try {
                    // Reported on every first start that completes configuration; a reporting
                    // failure is logged and initialization continues.
                    eventSession.report(new AnalyticsEvent("InitialSetupSession"));
                } catch (IEventReporter.EventReportException e) {
                    Logger.error("RalnevanImpl", e.getMessage(), e);
                }

                RalnevanState.ensureConnectionFactory();
                // The empty callback is deliberate: the work happens inside
                // loginWithExistingSession and in the onLogin callbacks of the session handler.
                RalnevanState.loginWithExistingSession(new SessionHandler.ILoginWithExistingSessionCallback() {

                    @Override
                    public final void onComplete(CancelableAPIStatus status, Error ex, SessionData sessionData, 
                                        Credentials credentials, CookieStore cookieStore) {
                        // result is handled in method
                    }
                });

                // A final local copy is needed for the anonymous Runnable; the development toast
                // appears only outside PRODUCTION and only if an activity is set.
                final Activity theActivity = currentActivity;
                if (RalnevanImpl.getInstance().getServerMode() != ServerMode.PRODUCTION && currentActivity != null) {
                    theActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Show Ralnevan hello message to remind developers.
                            ToastMessage.makeText(theActivity,
                                    RalnevanResource.getStringId("ralnevan_development_build")).show();
                        }
                    });
                }

                // Setup the DialogFactoryProvider
                DialogFactoryProvider.setDialogFactory(new DefaultDialogFactory());
                
                // Devices at API level 7 or below skip push registration with an error log.
                if (Build.VERSION.SDK_INT<=7) {
                	Logger.error("C2DMReceiver", "Android API Level needs to be 8 or higher for push notifications to work - disabeling");
    			}
                else if(context.getPackageManager().checkPermission("com.google.android.c2dm.permission.RECEIVE",
                          context.getPackageName())
                       ==PackageManager.PERMISSION_GRANTED) {
		            Context applicationContext = context;
		            
		            // Register with the C2DM server
		            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		            // The broadcast PendingIntent in the app extra identifies this package to the
		            // registration service.
		            registrationIntent.putExtra("app",PendingIntent.getBroadcast(applicationContext, 0, new Intent(), 0));
		            registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
		            applicationContext.startService(registrationIntent);
		            
		            Logger.debug("C2DMReceiver", "Started registration intent");
                }
                else {
                	Logger.error("C2DMReceiver", "Expected to have permission com.google.android.c2dm.permission.RECEIVE");
                
                }
                
                
                // Called for its side effect of creating the Facebook session singleton during
                // startup; the return value is discarded.
                FacebookSessionSingleton.getInstance();
                Context applicationContext = context;
                // Looks up the version through ResourceLookup with the given context, unlike
                // getSDKVersion, which uses RalnevanResource.
                Logger.info("RalnevanImpl", "Ralnevan SDK Version: " + RalnevanResource.getString(ResourceLookup.getIdentifier(applicationContext,"ralnevan_sdkVersion")));
            }
        }

        /**
         * False when no context is attached, no ConnectivityManager is available or there is no
         * active network; otherwise the result is the active network's connected state.
         */
        public static boolean hasNetwork() {
            boolean hasNetwork = false;
            if (appContext == null) {
                Logger.error("RalnevanImpl", "hasNetwork - context is null. Please call Ralnevan.initialize first");
                return hasNetwork;
            } else {
                Context context = appContext;
                if (context == null) {
                    return hasNetwork;
                }
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connMgr == null) {
                    return hasNetwork;
                } else {
                    NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
                    if (activeNetworkInfo == null) {
                        return hasNetwork;
                    } else {
                        hasNetwork = activeNetworkInfo.isConnected();
                        return hasNetwork;
                    }
                }
            }
        }

        public static Context getContext() {
            return appContext;
        }

        public static NetworkClient createConnection(String context) {
            // Combines the shared session's credentials and cookies with the event path and app
            // identity; eventSession must exist, so this fails before configureServices has run.
            return networkFactory.create(RalnevanState.session.getCredentials(), RalnevanState.session.getCookieStore(),
                    eventSession.getPathToEvent(), context, RalnevanImpl.getInstance().getAppKey(), RalnevanImpl.getInstance()
                            .getAppVersion(), RalnevanImpl.getInstance().getSDKVersion());
        }

        public static AnalyticsActivity createAnalyticsActivity(String name) {
            // Each analytics activity is registered with the manager so that the onPause, onResume
            // and onStop forwarding in RalnevanImpl reaches it.
            if (eventReporterFactory != null) {
                // Requires the factory from configureServices; without it a RuntimeException is
                // thrown, not a null returned.
                AnalyticsActivity analyticsActiviy = new AnalyticsActivity(
                        name, eventReporterFactory);
                AnalyticsActivityManager.getInstance().addActivity(analyticsActiviy);
                return analyticsActiviy;
            } else {
                throw new java.lang.RuntimeException("Ralnevan is not fully initialized.");
            }
        }

        public static NetworkClient createDefaultConnection() {
            // A null context label is passed as the default.
            return createConnection(null);
        }

        public static AppConfig getConfig() {
            return appConfig;
        }

        public static Session getSession() {
            return session;
        }

        public static IEventReporterSession getEventSession() {
            return eventSession;
        }

        public static void ensureConnectionFactory() {
            if (networkFactory == null) {

                networkFactory = new NetworkClientFactory() {

                    @Override
                    public NetworkClient create(Credentials credentials,
                            CookieStore cookieStore, String pathToEvent, String context, String componentId,
                            String appVersion, String sdkVersion) {
                        return new DefaultNetworkClient(credentials, cookieStore, pathToEvent,
                                context, componentId, appVersion, sdkVersion);
                    }
                };
            }
        }

        /**
         * Synchronized so that concurrent first calls build a single handler. The handler captures
         * the credentials object and event path that exist at that moment, and appConfig and
         * eventSession must already be set. On a successful login, the callbacks run in the order
         * they are added: session update, event user, purchases and retries, system messages, push
         * check, notification.
         */
        public static synchronized SessionHandler getSessionHandler()
                throws InvalidConfigurationException {
            if (sessionHandler == null) {
                Ralnevan instance = Ralnevan.getInstance();
                List<CommonSessionHandler.IOnLoginCallback> onLogins = new ArrayList<CommonSessionHandler.IOnLoginCallback>();
                onLogins.add(new SessionHandler.IOnLoginCallback() {
                    @Override
                    public void onComplete(CancelableAPIStatus status, Error ex, SessionData sessionData, Credentials credentials,
                            CookieStore cookieStore) {
                        if (status == CancelableAPIStatus.success) {
                            if (Ralnevan.isInitialized()) {
                                // The credentials are cloned so the shared session does not hold
                                // the same object as the handler; without initialization the
                                // update is skipped and an error is logged.
                                session.update((Credentials) credentials.clone(), sessionData.user, cookieStore);
                            } else {
                                Logger.error("RalnevanImpl", RalnevanResource.getString(
                                        RalnevanResource.getStringId("ralnevan_cannot_insert_cred_and_user_data")));
                            }
                          }
                    }
                });

				onLogins.add(new SessionHandler.IOnLoginCallback() {
                    @Override
                    public void onComplete(CancelableAPIStatus status, Error ex, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                        if (status == CancelableAPIStatus.success && sessionData.user != null) {
                            // The user id string is parsed as a long for the event reporter; a
                            // non-numeric id throws NumberFormatException.
                            Long userId = Long.parseLong(sessionData.user.getId());
							eventReporterFactory.setUser(userId.longValue(), sessionData.user.getNickname());
						}
					}
				});
                
                onLogins.add(new SessionHandler.IOnLoginCallback() {

                    @Override
                    public void onComplete(CancelableAPIStatus status, Error ex, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                        if (status == CancelableAPIStatus.success) {
                            if (currentActivity != null) {
                                // After login, any orphaned purchase receipt is checked when an
                                // activity is available, and event reports that failed earlier are
                                // retried; retry errors are only logged.
                                new CreditPurchaseCoordinator(currentActivity, DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(true, true), null)
                                        .checkAndProcessOrphanedReceipt(new PurchaseProcessor.RetryCompleteCallback() {
                                            @Override
                                            public void onFinished() {
                                                // do nothing for now
                                            }
                                        });
                            }
                            Logger.info("Ralnevan", "Retrying previously failed requests");
                            try {
                                eventReporterFactory.getCurrentSession().retryFailedRequests();
                            } catch (IEventReporter.EventReportException e) {
                                Logger.error("Ralnevan", "Exception while retrying failed requests", e);
                            }
                        }
                    }
                });

                onLogins.add(new SessionHandler.IOnLoginCallback() {
                    @Override
                    public void onComplete(CancelableAPIStatus status, Error ex, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                        if (status == CancelableAPIStatus.success) {
                            try {
                                // System messages are queued in order for the current activity; an
                                // interrupt drops the rest and restores the thread's interrupt
                                // flag.
                                for (SystemMessage systemMessage : sessionData.systemMessages) {
                                    MessageQueueController.getInstance().enqueue(currentActivity, systemMessage);
                                }
                            } catch (InterruptedException ignore) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                });

                onLogins.add(new SessionHandler.IOnLoginCallback() {
                    @Override
                    public void onComplete(CancelableAPIStatus status, Error ex, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                        if (status == CancelableAPIStatus.success) {
                            // Runs the push registration check with the attached context after
                            // each successful login.
                            RegistrationChecker.isReadyForRegistration(getContext());
                        }
                    }
                });
                
                // Send notification when user is logged in
                onLogins.add(new SessionHandler.IOnLoginCallback() {
                    @Override
                    public void onComplete(CancelableAPIStatus status, Error ex, SessionData sessionData, Credentials credentials, CookieStore cookieStore) {
                        if (status == CancelableAPIStatus.success) {
                            // The login notification is posted before listeners are called, and
                            // listeners run in the order they were added.
                            NotificationCenter.__private.getInstance().postNotification(AuthNotifications.UserLogin.__private.newInstance());
                            
                            for(ActivityLifeCycleListener listener: RalnevanState.loginListeners) {
                                listener.onUserLogin();
                            }
                        }
               }
             });
                    

                List<CommonSessionHandler.IOnLogoutCallback> onLogouts = new ArrayList<CommonSessionHandler.IOnLogoutCallback>();
                // Remove session from event reporter
                onLogouts.add(new SessionHandler.IOnLogoutCallback() {
                    @Override
                    public void onLogout() {
                        // Clears the user from event reporting, or logs if the factory was never
                        // created.
                        if (eventReporterFactory != null) {
                            eventReporterFactory.clearUser();
                        } else {
                            Logger.error("RalnevanImpl", "EventReporterSessionFactory is null");
                        }
                    }
                });

                onLogouts.add(new SessionHandler.IOnLogoutCallback() {
                    @Override
                    public void onLogout() {
                        // Send notification when user is loggedout
                        NotificationCenter.__private.getInstance().postNotification(
                                AuthNotifications.UserLogout.__private.newInstance());

                        // Logout listeners run after the logout notification has been posted.
                        for (ActivityLifeCycleListener listener : RalnevanState.logoutListeners) {
                            listener.onUserLogout();
                        }
                    }
                });
                // The same onLogins and onLogouts lists are handed to the handler, so their order
                // is the order of the callbacks.
                sessionHandler = new SessionHandler(appContext, session
                        .getCredentials(), networkFactory, appConfig, eventSession.getPathToEvent(), instance
                        .getSDKVersion(), onLogins, onLogouts);
            }
            return sessionHandler;
        }

        private static void openLoginWebView(final Activity activity,
                HashMap<String, String> options, final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
            // Both early exits clear loginInFlight, because the caller claimed it before
            // calling here and nothing else would release it.
            if (!hasNetwork()) {
                loginInFlight.set(false);
                handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
            } else if (!visibility.showUi()) {
                loginInFlight.set(false);
                handler.onError(new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
            } else {

                // The receiver matches on the web view's result action; the response id below
                // separates this request from other results sent with the same action.
                final IntentFilter resultFilter = new IntentFilter();
                resultFilter.addAction(RalnevanWebViewActivityShard.getResultAction());

                // A random UUID tags this launch; the web view gets it and returns it with the
                // result, and broadcasts with any other id are ignored.
                final String responseId = UUID.randomUUID().toString();

                final BroadcastReceiver showLoginReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String extraResponseId = intent.getStringExtra("responseId");
                        if (extraResponseId != null && extraResponseId.equals(responseId)) {
                            Logger.verbose("RalnevanImpl", "Received broadcast result.");

                            // The result list holds the status ordinal at index 0, the error
                            // description at 1 and the error code at 2.
                            ArrayList<String> o = intent.getStringArrayListExtra("array");
                            // The flag and UI gate are released before the handler runs, so the
                            // handler can start another login right away.
                            loginInFlight.set(false);
                            visibility.hideUi();

                            // A missing or empty list gives -1, which is treated as dismiss and
                            // reaches the handler as onCancel. A non-numeric first element throws
                            // NumberFormatException from parseInt.
                            int status_ordinal = (o != null && o.size() > 0)
                                    ? Integer.parseInt(o.get(0)) : -1;
                            DismissableAPIStatus status = ((status_ordinal != -1)
                                    ? DismissableAPIStatus.values()[status_ordinal]
                                    : DismissableAPIStatus.dismiss);

                            switch (status) {
                                case success:
                                    Logger.verbose("RalnevanImpl", "Success!");
                                    Logger.verbose("RalnevanImpl", "Success!");

                                    RalnevanState.completeWithCurrentUser(handler);
                                    break;
                                case error:
                                    // Missing fields default to an empty description and "-1"; for
                                    // example, a list holding only a status yields ServerError(-1,
                                    // "").
                                    String errorDesc = (o != null && o.size() > 1) ? o.get(1) : "";
                                    String errorCode = (o != null && o.size() > 2) ? o.get(2) : "-1";
                                    Logger.verbose("RalnevanImpl", "Failure!");
                                    Logger.verbose("RalnevanImpl", "   Error code: " + errorCode);
                                    Logger.verbose("RalnevanImpl", "   Error desc: " + errorDesc);

                                    // Fall back to -1 when the error code is not numeric
                                    int errorCodeInt = -1;
                                    try {
                                        errorCodeInt = Integer.parseInt(errorCode);
                                    } catch (NumberFormatException e) {
                                        Logger.error("RalnevanImpl", "WebView sent an error code we didn't expect! ("
                                                + errorCode + ")");
                                    }

                                    // The parsed code and description are wrapped in a ServerError
                                    // for the handler.
                                    handler.onError(new ServerError(errorCodeInt, errorDesc));

                                    break;
                                case dismiss:
                                    Logger.verbose("RalnevanImpl", "Dismiss!");
                                    handler.onCancel();
                                    break;
                            }

                            // Unregister so we only get called once.
                            LocalBroadcastManager.getInstance(context).unregisterReceiver(
                                    this);
                        }
                    }
                };

                // LocalBroadcastManager.getInstance returns one manager per process, so
                // registering here with appContext and unregistering with the receiver's context
                // reach the same manager.
                Context activityContext = appContext;
                LocalBroadcastManager.getInstance(activityContext).registerReceiver(
                        showLoginReceiver, resultFilter);
                JSONObject json = new JSONObject();

                // Options are copied key by key into JSON; a JSONException is logged and stops the
                // copy, leaving the keys already added.
                if (options != null) {
                    try {
                        Set<String> keys = options.keySet();
                        Iterator<String> keyIterator = keys.iterator();
                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            json.put(key, options.get(key));
                        }
                    } catch (JSONException e) {
                        Logger.error("RalnevanImpl",
                                "Error creating options json", e);
                    }
                }

                // The login page is launched full screen, without chrome and not dismissable, at
                // the sitemap's registration URL, with the response id the receiver waits for.
                RalnevanWebViewActivity.launch(activity, new RalnevanWebViewConfig().withUrl(
                        SitemapManager.registrationExperience).withPresentationMode(
                        RalnevanWebViewExperience.PresentationMode.FullScreen).withOptions(json).disableDismissable().withShowChrome(
                        false), responseId);
            }
        }

        private static void completeWithCurrentUser(final IRalnevanHttpResponseHandler.OnLoginResponseHandler handler) {
            // The current user is fetched after login so the handler gets a User object; a fetch
            // error goes to onError instead.
            People.getCurrentUser(new People.IGetCurrentUserCallback() {

                @Override
                public void onComplete(SimpleAPIStatus apiStatus, Error error, User user) {
                    if (apiStatus == SimpleAPIStatus.error) {
                        handler.onError(error);
                    } else {
                        handler.onComplete(user);
                    }
                }
            });
        }

        /**
         * A named alias of the session handler's social login callback, so callers of
         * loginWithSocialAccount need not name SessionHandler types.
         */
        public static interface SocialLoginCallback extends
                SessionHandler.ILoginWithSocialAccountCallback {
        }

        /**
         * The UI flag allows at most one Ralnevan screen at a time, and every change in state is
         * announced through a RalnevanUIVisible notification.
         */
        public static final class UiVisibility {
            /**
             * Starts hidden; compareAndSet below keeps the hidden-to-shown change atomic across
             * threads.
             */
            private AtomicBoolean uiVisible = new AtomicBoolean(false);

            /**
             * Posts a not-visible notification on every call, even when the UI was already hidden.
             */
            public final void hideUi() {
                uiVisible.set(false);

                RalnevanNotifications.RalnevanUIVisible notification = (RalnevanNotifications.RalnevanUIVisible) RalnevanNotifications.RalnevanUIVisible.__private
                        .newInstance();
                notification.setVisible(false);
                NotificationCenter.__private.getInstance().postNotification(notification);
            }

            public final boolean showUi() {
                // Only the caller that flips false to true gets true and posts the visible
                // notification; a second caller gets false and posts nothing, for example while a
                // login web view is open.
                boolean isInvisible = uiVisible.compareAndSet(false, true);
                if (isInvisible) {
                    RalnevanNotifications.RalnevanUIVisible notification = (RalnevanNotifications.RalnevanUIVisible) RalnevanNotifications.RalnevanUIVisible.__private
                            .newInstance();
                    notification.setVisible(true);
                    NotificationCenter.__private.getInstance().postNotification(notification);
                }

                return isInvisible;
            }

            public final boolean isUiVisible() {
                // Reads the current flag only; posts no notification and changes nothing.
                return uiVisible.get();
            }
        }
    }
}
