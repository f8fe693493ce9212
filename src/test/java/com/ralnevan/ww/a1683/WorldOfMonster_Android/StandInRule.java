package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ralnevan.global.android.JsApiTunnelHandlers;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.ScriptEvaluator;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.FacebookSessionSingleton;
import com.ralnevan.global.android.ui.webview.SitemapManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.Launcher;
import standin.PlatformServer;
import standin.StandIns;

/**
 * Starts the stand-in servers once per JVM and forgets the platform's state before each test.
 * The SDK keeps its state in statics for a process's life, here the JVM's, while each test has a
 * new Application; so each test starts as a new process does: the SDK not yet initialized, its
 * session handler (which keeps the Application it stores the session in) and Facebook session (which
 * keeps the Application it starts its screens from) not yet made, no app's logout observer (which keeps
 * its activity), no login,
 * screen or sitemap download of its own in flight (Robolectric drops the main looper's queue
 * between tests, so a test's unfinished work never lands).
 */
public class StandInRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        StandIns.start();
        Launcher.deviceHttps();
        PlatformServer.reset();
        ((AtomicBoolean) field(RalnevanState.class, "initialized").get(null)).set(false);
        field(RalnevanState.class, "sessionHandler").set(null, null);
        field(FacebookSessionSingleton.class, "instance").set(null, null);
        ((AtomicBoolean) field(SitemapManager.class, "downloading").get(null)).set(false);
        RalnevanState.loginInFlight.set(false);
        Object notifications = field(NotificationCenter.class, "service").get(null);
        ((Map<?, ?>) field(notifications.getClass(), "observables").get(notifications)).remove("UserLogout");
        if (RalnevanState.visibility.isUiVisible()) {
            RalnevanState.visibility.hideUi();
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** An activity of the app that initializes the SDK with NaviBox's arguments. */
    public Activity startApp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Ralnevan.getInstance().initialize(activity, ServerMode.PRODUCTION, Consts.ralnevanAppKey,
                String.valueOf(Prefs.load(activity).getVersion()), Consts.ralnevanConKey, Consts.ralnevanSecret);
        return activity;
    }

    /** Runs the main looper, while background requests finish, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the main looper's clock run, while background work goes on, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        } while (!condition.getAsBoolean());
    }

    /** The page's part in the tunnel: keeps each reply that native code sends the page. */
    public static final class Page implements ScriptEvaluator {
        public final List<JSONObject> replies = new ArrayList<>();

        /** The page's message through the tunnel from the activity that holds it, the callback id last. */
        public void send(Activity from, String route, Object... values) throws Exception {
            JSONArray parameters = new JSONArray();
            for (Object value : values) {
                parameters.put(value);
            }
            int split = route.indexOf('_');
            JsApiTunnelHandlers.handleMessages(this, from, new JSONArray().put(new JSONObject()
                    .put("interface", route.substring(0, split)).put("method", route.substring(split + 1))
                    .put("parameterValues", parameters.put("cb").toString())).toString());
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public void evaluateScript(String javascript) {
            try {
                replies.add(new JSONObject(javascript));
            } catch (Exception e) {
                throw new AssertionError(javascript, e);
            }
        }

        @Override
        public void evaluateScriptWithFlag(String javascript, boolean mightBeError) {
            evaluateScript(javascript);
        }
    }
}
