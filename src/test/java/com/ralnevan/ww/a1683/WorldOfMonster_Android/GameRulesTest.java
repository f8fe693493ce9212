/*
 * Checks Prefs against the game server. settings() sets the installed version name, loads Prefs,
 * makes the uid and fetches the web settings, and the tests then read the navigation buttons, the
 * upgrade decision and the load-error state. The last test builds the signed auth callback with
 * Util.signature over sorted parameters and posts it twice. setUp clears the cached Prefs instance
 * first, so no settings carry over from an earlier test.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that the app's jobs rest on: the game settings' line format, the upgrade decision, the signed handshake. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	@Rule
	public final StandInRule standIns = new StandInRule();

	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Prefs keeps a static instance, and clearing it makes Prefs.load build fresh settings
		// from this test's activity.
		NaviBoxTest.resetPrefs();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void settingsAnswerGivesTheBarButtonsAndTheTopPage() throws Exception {
		Prefs prefs = settings("1.0");

		assertTrue(prefs.hasNaviBar());
		assertTrue(prefs.isLoadFinished());
		assertFalse(prefs.isNeedUpgrade());
		assertTrue(prefs.isShowBackground());
		assertEquals(new Locale("en"), prefs.getLocale());
		// Each button is a four-element array: a label, two drawable names and a URL. The loop
		// checks that both drawables resolve, since getIdentifier returns 0 for a name the app has
		// no resource for.
		assertEquals(6, prefs.getNaviBtns().size());
		assertArrayEquals(new String[] {"Home", "btn1", "bgpic_hope", "http://game.example/index.php/mypage?uid=1001"},
				prefs.getNaviBtns().get(0));
		for (String[] button : prefs.getNaviBtns()) {
			assertNotEquals(button[1], 0, activity.getResources().getIdentifier(button[1], "drawable", activity.getPackageName()));
			assertNotEquals(button[2], 0, activity.getResources().getIdentifier(button[2], "drawable", activity.getPackageName()));
		}
		// the top page takes the tk and sec that the app made
		assertEquals(200, ((HttpURLConnection) new URL(prefs.getTopPageUrl()).openConnection()).getResponseCode());
	}

	@Test
	public void olderAppIsSentToTheUpgradePage() throws Exception {
		Prefs prefs = settings("0.9");

		assertTrue(prefs.isNeedUpgrade());
		// The version set by settings("0.9") shows up in the upgrade URL as v=0.9, right after the
		// uid, followed by more parameters.
		assertTrue(prefs.getUpgradePageUrl(), prefs.getUpgradePageUrl().startsWith("http://game.example/index.php/upgrade?uid=1001&v=0.9&"));
	}

	@Test
	public void missingSettingsAnswerIsALoadError() throws Exception {
		// Pointing navigator at a path with no settings answer is expected to give a load error,
		// no bar and an empty button list.
		Prefs.load(activity).set("navigator", "/index.php/nothing");
		Prefs prefs = settings("1.0");

		assertTrue(prefs.isLoadError());
		assertFalse(prefs.hasNaviBar());
		assertTrue(prefs.getNaviBtns().isEmpty());
	}

	@Test
	public void garbledSettingsAnswerLeavesTheBarToALaterCheck() throws Exception {
		// The auth path answers, but not in the settings line format, so this is neither a load
		// error nor a finished load, and the bar stays off.
		Prefs.load(activity).set("navigator", "/index.php/auth/token/sid/1001");
		Prefs prefs = settings("1.0");

		assertFalse(prefs.isLoadError());
		assertFalse(prefs.hasNaviBar());
		assertFalse(prefs.isLoadFinished());
		assertTrue(prefs.getNaviBtns().isEmpty());
	}

	@Test
	public void gameServerTakesTheSignedCallbackAndRejectsATamperedOne() throws Exception {
		Prefs prefs = Prefs.load(activity);
		String answer = Util.httpRequest(prefs.getBaseUrl() + prefs.get("auth_url") + "/sid/1001");
		// A TreeMap keeps the keys sorted, so the signature is computed over the same key order
		// each time it is built.
		SortedMap<String, String> params = new TreeMap<String, String>();
		params.put("tm", Util.getUnixTimeStamp());
		params.put("oauth_verifier", "verifier");
		params.put("oauth_token", Util.parseXML(answer).get("oauth_token"));
		params.put("sid", "1001");
		params.put("sig", Util.signature(params));
		String callback = prefs.getBaseUrl() + prefs.get("auth_callback");

		SortedMap<String, String> tampered = new TreeMap<String, String>(params);
		// Only sid changes, while sig is still the one computed for sid 1001, so the server is
		// expected to reject this request.
		tampered.put("sid", "1002");
		assertFalse(Util.checkResponse(Util.httpPost(callback, tampered)));

		assertEquals("1001", Util.parseXML(Util.httpPost(callback, params)).get("sid"));
	}

	/** The settings that the game server gives an installed app of this version, for user 1001. */
	private Prefs settings(String version) {
		// Robolectric's package info can be changed, so the version name that Prefs reads from the
		// package manager is set before Prefs loads.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = version;
		Prefs prefs = Prefs.load(activity);
		// The uid has to exist before loadWebSettings, because the settings URLs it produces carry
		// uid=1001.
		prefs.generateUid(activity, "1001");
		prefs.loadWebSettings();
		return prefs;
	}
}
