package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.ww.android.CacheManager;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

import standin.Launcher;
import standin.PlatformServer;

/** The SDK's start and session as NaviBox uses them, against the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceContextImpl.class)
public class SdkSessionTest {

    @Rule
    public final StandInRule standIns = new StandInRule();

    @Test
    public void initializeStartsTheSdkWithItsRetryAlarmAndSitemap() throws Exception {
        Activity activity = standIns.startApp();

        assertTrue(Ralnevan.isInitialized());
        // The next scheduled alarm is treated as the retry timer; its interval must be the
        // resource value in minutes times 60000 ms, so a value of 5 gives 300000.
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf((AlarmManager) activity.getSystemService(
                AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(Integer.parseInt(RalnevanResource.getString(RalnevanResource.getStringId(
                "ralnevan_retry_timer_mins"))) * 60000L, retry.getIntervalMs());
        // The sitemap download runs in the background, so the test polls the log instead of
        // checking it once.
        StandInRule.await(() -> ShadowLog.getLogsForTag("RalnevanImpl").stream()
                .anyMatch(log -> log.msg.equals("Sitemap was downloaded.")));
    }

    @Test
    public void storedSessionLogsInWithoutTheLoginPages() throws Exception {
        Activity activity = standIns.startApp();
        // Registering first leaves credentials stored by the SDK, which executeLogin reuses
        // instead of opening the login pages.
        registerGuest();
        AtomicReference<CancelableAPIStatus> login = new AtomicReference<>();

        Service.executeLogin(activity, (status, error) -> login.set(status));
        // the platform's promotion page, hidden unless it has something to show, closes through its link
        StandInRule.await(() -> promotionPage(activity) != null);
        WebView promotion = promotionPage(activity);
        // only the platform's own page gets the app's secret and the user's tokens
        shadowOf(promotion).getWebViewClient().shouldOverrideUrlLoading(promotion, "ngcore://getAppInformation/3");
        assertTrue(shadowOf(promotion).getLastLoadedUrl().contains("\"consumerSecret\""));
        // After the page has moved to a game URL, a getAuthentication request must leave the last
        // loaded URL unchanged, meaning nothing was written back to that page.
        promotion.loadUrl("http://game.example/index.php/top");
        shadowOf(promotion).getWebViewClient().shouldOverrideUrlLoading(promotion, "ngcore://getAuthentication/4");
        assertEquals("http://game.example/index.php/top", shadowOf(promotion).getLastLoadedUrl());
        // A true result means the SDK consumed the ngcore URL instead of letting the WebView
        // navigate to it.
        assertTrue(shadowOf(promotion).getWebViewClient().shouldOverrideUrlLoading(promotion, "ngcore://getCapabilities/2?debug"));
        // closeWebView with status=ok ends the promotion page, which lets the pending login
        // callback fire.
        shadowOf(promotion).getWebViewClient().shouldOverrideUrlLoading(promotion, "ngcore://closeWebView/1?status=ok");
        StandInRule.await(() -> login.get() != null);

        assertEquals(CancelableAPIStatus.success, login.get());
        // No started activity shows that the login pages were never opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AtomicReference<User> current = new AtomicReference<>();
        People.getCurrentUser((status, error, user) -> current.set(user));
        StandInRule.await(() -> current.get() != null);
        // Because the platform was reset before the test, its first user is the guest registered
        // above.
        JSONObject issued = PlatformServer.users().get(0);
        assertEquals(issued.getString("id"), current.get().getId());
        assertEquals(issued.getString("nickname"), current.get().getNickname());
    }

    @Test
    public void sessionTheServerForgotOpensTheLoginPages() throws Exception {
        Activity activity = standIns.startApp();
        registerGuest();
        // Resetting after registration keeps the SDK's stored credentials while the server forgets
        // them, so re-establishing the session must fail.
        PlatformServer.reset();

        Service.executeLogin(activity, (status, error) -> { });
        StandInRule.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        // The failure is read from the SDK's log; the log item's throwable must be a ServerError
        // with code 401.
        ShadowLog.LogItem reported = ShadowLog.getLogsForTag("RalnevanImpl").stream()
                .filter(log -> log.msg.startsWith("tryReestablishSession reports: error")).findFirst().get();
        assertTrue(reported.throwable instanceof ServerError);
        assertEquals(401, ((Error) reported.throwable).getCode());
        Intent loginPages = shadowOf(activity).getNextStartedActivity();
        assertEquals(RalnevanWebViewActivity.class.getName(), loginPages.getComponent().getClassName());
        // The web view activity learns which page to open from this parcelable config; here it is
        // the registration page.
        RalnevanWebViewConfig config = loginPages.getParcelableExtra("webview_config");
        assertEquals("Registration", config.getUrl());
    }

    @Test
    public void logoutForgetsTheStoredSessionAndTellsTheObservers() throws Exception {
        standIns.startApp();
        registerGuest();
        // The token is captured before logout so the test can later check that the server
        // invalidated exactly this session.
        String authToken = CacheManager.loadCredentials(RalnevanState.getContext()).getAuth_token();
        AtomicReference<Notification> posted = new AtomicReference<>();
        // The observer is removed in finally, so it stops collecting notifications even when the
        // wait times out.
        Observer observer = AuthNotifications.UserLogout.addObserver(posted::set);
        AtomicReference<SimpleAPIStatus> logout = new AtomicReference<>();
        try {
            Service.executeLogout((status, error) -> logout.set(status));
            // Waits for both conditions, because the callback alone does not prove the server
            // dropped the token, nor the reverse.
            StandInRule.await(() -> logout.get() != null && !PlatformServer.isSessionValid(authToken));
        } finally {
            AuthNotifications.UserLogout.removeObserver(observer);
        }

        assertEquals(SimpleAPIStatus.success, logout.get());
        // Logout must clear both the cached credentials and the in-memory session user.
        assertNull(CacheManager.loadCredentials(RalnevanState.getContext()));
        assertNull(RalnevanState.getSession().getUser());
        assertNotNull(posted.get());
    }

    /** A guest registered through the SDK: the stand-in issues the session and the SDK stores it. */
    private static void registerGuest() throws Exception {
        AtomicReference<SimpleAPIStatus> registered = new AtomicReference<>();
        // Registration completes asynchronously, so await polls for the status.
        Ralnevan.__private.registerGuestUser((status, error) -> registered.set(status));
        StandInRule.await(() -> registered.get() != null);
        assertEquals(SimpleAPIStatus.success, registered.get());
        assertFalse(PlatformServer.users().isEmpty());
    }

    /**
     * Finds the promotion page as the first RalnevanWebView directly under the content view,
     * without searching deeper; it returns null until the SDK adds it, which callers poll for.
     */
    private static WebView promotionPage(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof RalnevanWebView) {
                return (WebView) content.getChildAt(i);
            }
        }
        return null;
    }
}
