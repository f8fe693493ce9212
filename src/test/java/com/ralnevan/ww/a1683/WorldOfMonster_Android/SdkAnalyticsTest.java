/*
 * Checks that one screen's start and resume events and a heartbeat event reach PlatformServer with
 * the fields the platform reads. The test starts the app through StandInRule and reports the
 * screen's start to a reporter named after its component. It then sends the SDK's resume and runs
 * the HeartbeatService whose start Robolectric only recorded. Last, it polls the received events
 * through event() until all three are there.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.ww.android.analytics.HeartbeatService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Launcher;
import standin.PlatformServer;

/** The analytics events of the app's screen, the SDK's lifecycle and the heartbeat reach the platform. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceContextImpl.class)
public class SdkAnalyticsTest {

    @Rule
    public final StandInRule standIns = new StandInRule();

    @Test
    public void screenLifecycleAndHeartbeatEventsReachThePlatform() throws Exception {
        Activity activity = standIns.startApp();
        // The flattened component name is both the reporter's screen name and the value event()
        // compares with each payload's "name", so the two must be the same string.
        String screen = activity.getComponentName().flattenToString();
        IAnalyticsActivity reporter = Ralnevan.getInstance().newAnalyticsActivity(screen);

        reporter.onStart();
        Ralnevan.getInstance().onResume();
        Intent heartbeat;
        // Robolectric records service starts without running them, so this skips the other
        // recorded starts until HeartbeatService's intent; if the queue runs out first, heartbeat
        // is null and the test stops with a NullPointerException.
        do {
            heartbeat = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!new ComponentName(activity, HeartbeatService.class).equals(heartbeat.getComponent()));
        // the device runs the service that the SDK started
        Robolectric.buildService(HeartbeatService.class, heartbeat).create().startCommand(0, 1);

        // The events are posted asynchronously, so this polls until all three have been received.
        StandInRule.await(() -> event("ActivityStart", screen) != null && event("ActivityResume", screen) != null
                && event("HEARTBEAT", null) != null);
        JSONObject start = event("ActivityStart", screen);
        assertTrue(start.getString("session").startsWith(screen + "/"));
        // Start is numbered 0 and resume 1 in the same screen session, so the order of onStart and
        // onResume above matters.
        assertEquals(0, start.getInt("seq"));
        assertEquals(Consts.ralnevanAppKey, start.getString("appId"));
        assertEquals(String.valueOf(Prefs.getPrefs().getVersion()), start.getString("appVersion"));
        assertEquals(Ralnevan.getInstance().getSDKVersion(), start.getString("sdkVersion"));
        assertEquals("PLUS", start.getJSONObject("event").getString("evcl"));
        assertEquals("PC", start.getJSONObject("event").getString("srcty"));
        assertEquals(1, event("ActivityResume", screen).getInt("seq"));
        JSONObject beat = event("HEARTBEAT", null).getJSONObject("event").getJSONObject("evpl");
        // The first heartbeat of a sequence carries seq 0 and seqdt 0.
        assertEquals(0, beat.getInt("seq"));
        assertEquals(0, beat.getLong("seqdt"));
        assertTrue(beat.getString("sid").matches("[0-9a-f]{32}"));
    }

    /** The event received with this id, for the named screen (or any), or null. */
    private static JSONObject event(String id, String screen) {
        // The scan goes in arrival order and returns the first match; with screen null any
        // payload, or none, matches, but with a screen the payload must exist and its name must be
        // equal.
        for (JSONObject request : PlatformServer.analyticsEvents()) {
            JSONObject event = request.optJSONObject("event");
            JSONObject payload = event.optJSONObject("evpl");
            if (event.optString("evid").equals(id) && (screen == null || payload != null && screen.equals(payload.optString("name")))) {
                return request;
            }
        }
        return null;
    }
}
