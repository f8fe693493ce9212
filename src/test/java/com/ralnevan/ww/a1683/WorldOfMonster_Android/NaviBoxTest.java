/*
 * Runs NaviBox the way its user does. start() builds the activity, login() plays the SDK's guest
 * registration through bridge calls, and the tests then follow game pages, tap bar buttons, press
 * back and call the page's jsInterface. Robolectric's WebView loads nothing, so page() fetches
 * each URL itself and replays the WebView client's callbacks, including onLoadResource for each
 * src the page names, which is how paths such as navi/show reach NaviBox. The static helpers
 * login, pages, bridge and resetPrefs are also used by NaviBoxBankTest, and GameRulesTest uses
 * resetPrefs.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import standin.GameServer;
import standin.Launcher;
import standin.PlatformServer;

/** The app's jobs, run through NaviBox as its user does, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launcher.DeviceContextImpl.class, Launcher.DeviceMediaPlayer.class})
public class NaviBoxTest {

	private static final String GAME = "http://game.example";
	// Group 1 is the src attribute's value without its quotes; page() reports each one as a loaded
	// resource.
	private static final Pattern SRC = Pattern.compile("src=\"([^\"]*)\"");

	@Rule
	public final StandInRule standIns = new StandInRule();

	private ActivityController<NaviBox> controller;
	private NaviBox box;
	private WebView web;

	/** Each test starts as a new process does: no game settings and an SDK that NaviBox initializes. */
	@Before
	public void freshProcess() throws Exception {
		resetPrefs();
		// The SDK's state keeps a static AtomicBoolean named initialized. Setting it to false
		// makes NaviBox initialize the SDK again, which the first test checks through
		// isInitialized.
		field(RalnevanImpl.RalnevanState.class, "initialized", null, AtomicBoolean.class).set(false);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		GameServer.reset();
	}

	static void resetPrefs() throws Exception {
		// Prefs holds its instance in a private static field named prefs, and setting it to null
		// by reflection makes the next Prefs.load start afresh.
		Field prefs = Prefs.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
	}

	@Test
	public void startLogsInAndOpensTheTopPageForThatUser() throws Exception {
		start();

		String uid = PlatformServer.users().get(0).getString("id");
		assertEquals(uid, Prefs.getPrefs().getUid());
		assertTrue(Ralnevan.isInitialized());
		String top = shadowOf(web).getLastLoadedUrl();
		// The top URL carries the user's uid and the app version, v=1.0, followed by further
		// parameters.
		assertTrue(top, top.startsWith(GAME + "/index.php/top?uid=" + uid + "&v=1.0&"));
		assertTrue(page(top).contains("Welcome, " + uid));
		// The loading overlay is gone once the game page has loaded.
		assertEquals(View.GONE, box.findViewById(R.id.loading).getVisibility());
		ViewGroup screen = box.findViewById(R.id.navi_relative);
		// The last child of navi_relative is the community button, a RalnevanButton added at
		// runtime.
		assertTrue(screen.getChildAt(screen.getChildCount() - 1) instanceof RalnevanButton);
	}

	@Test
	public void navigationBarComesFromTheGameServerAndPagesSwitchIt() throws Exception {
		start();
		View bar = box.findViewById(R.id.navi_bar);
		page(shadowOf(web).getLastLoadedUrl());
		// The top page leaves the bar hidden, and it appears only after mypage loads.
		assertEquals(View.GONE, bar.getVisibility());

		follow(GAME + "/index.php/mypage?uid=" + Prefs.getPrefs().getUid());
		ViewGroup buttons = box.findViewById(R.id.btn_list);
		List<String> names = new ArrayList<>();
		// Index 0 is skipped because btn_list's first child is base_btn, the button whose layout
		// params the bar buttons copy.
		for (int i = 1; i < buttons.getChildCount(); i++) {
			names.add(((Button) buttons.getChildAt(i)).getText().toString());
		}
		assertEquals(List.of("Home", "Quest", "Battle", "Status", "Guild", "More"), names);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// Child 2 is the second bar button, "Quest", which loads the quest page for this uid.
		buttons.getChildAt(2).performClick();
		String quest = shadowOf(web).getLastLoadedUrl();
		assertEquals(GAME + "/index.php/quest?uid=" + Prefs.getPrefs().getUid(), quest);
		assertTrue(page(quest).contains("Quest"));
		// Loading these resource paths hides and shows the bar, and the test checks a path under
		// index.php for one and under venus.php for the other.
		resource("/index.php/navi/hide");
		assertEquals(View.GONE, bar.getVisibility());
		resource("/venus.php/navi/show");
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	@Test
	public void pageScriptStartsTheAuthHandshake() throws Exception {
		start();

		script("startAuth");

		// The start has already made one authorization for this uid, so startAuth has to bring the
		// count to 2.
		StandInRule.until(() -> GameServer.authorizations(Prefs.getPrefs().getUid()) == 2);
	}

	@Test
	public void musicFollowsThePages() throws Exception {
		start();
		page(shadowOf(web).getLastLoadedUrl());
		// current_id records which track Prefs has selected: the background track on the top page
		// and the battle track on the battle page.
		assertEquals(Consts.BG_MUSIC, Prefs.getPrefs().current_id);

		follow(GAME + "/index.php/battle?uid=" + Prefs.getPrefs().getUid());
		assertEquals(Consts.BATTLE_MUSIC, Prefs.getPrefs().current_id);
		assertTrue(Prefs.getPrefs().getMusicPlayer().isPlaying());
		assertTrue(Prefs.getPrefs().getMusicPlayer().isLooping());

		// Pausing and stopping the activity stops the music, and restarting and resuming it plays
		// the music again.
		controller.pause().stop();
		assertFalse(Prefs.getPrefs().getMusicPlayer().isPlaying());
		controller.restart().start().resume();
		assertTrue(Prefs.getPrefs().getMusicPlayer().isPlaying());

		resource("/index.php/musicctrl/allmusicoff");
		assertFalse(Prefs.getPrefs().getMusicPlayer().isPlaying());
	}

	@Test
	public void backKeyGoesBackThroughThePagesThenAsksToQuit() throws Exception {
		start();
		String top = shadowOf(web).getLastLoadedUrl();
		page(top);
		follow(GAME + "/index.php/mypage?uid=" + Prefs.getPrefs().getUid());

		// The history holds the top page and mypage, so the first back goes back a page rather
		// than asking to quit.
		back();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertNull(alert());

		// The second back brings up the quit prompt. The negative button keeps NaviBox open, and
		// after a third back the positive button finishes it.
		back();
		assertEquals("Quit the game?", shadowOf(alert()).getMessage());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(box.isFinishing());
		back();
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(box.isFinishing());
	}

	@Test
	public void touchMaskSwallowsTouchesAndTheBackKey() throws Exception {
		start();
		page(shadowOf(web).getLastLoadedUrl());
		View mask = box.findViewById(R.id.mask);

		script("openMask");
		assertEquals(View.VISIBLE, mask.getVisibility());
		// The mask reports the touch at (1,1) as consumed, so it never reaches the WebView under
		// it.
		assertTrue(mask.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		// While the mask is open, back raises no quit prompt.
		back();
		assertNull(alert());

		script("closeMask");
		assertEquals(View.GONE, mask.getVisibility());
		back();
		assertNotNull(alert());
	}

	@Test
	public void outsideLinksOpenInABrowserChooser() throws Exception {
		start();
		WebViewClient client = shadowOf(web).getWebViewClient();

		// An outside?open link is wrapped in a browser chooser whose inner VIEW intent keeps the
		// whole game URL.
		assertTrue(client.shouldOverrideUrlLoading(web, GAME + "/index.php/outside?open&url=http://example.org/"));
		Intent chooser = shadowOf(box).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Choose a browser", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(GAME + "/index.php/outside?open&url=http://example.org/", view.getDataString());

		// A market: target is sent straight to ACTION_VIEW. The next path is intercepted without
		// starting anything, while the quest page and the mailto: link are left to the WebView.
		assertTrue(client.shouldOverrideUrlLoading(web, GAME + "/index.php/outside?open&url=market://details?id=x"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(box).getNextStartedActivity().getAction());
		assertTrue(client.shouldOverrideUrlLoading(web, GAME + "/index.php/applepay?x=1"));
		assertFalse(client.shouldOverrideUrlLoading(web, GAME + "/index.php/quest"));
		assertFalse(client.shouldOverrideUrlLoading(web, "mailto:help@game.example"));
		// Null here proves that the last three URLs started no activity.
		assertNull(shadowOf(box).getNextStartedActivity());
	}

	@Test
	public void unreachableGameServerShowsTheErrorNoticeAndQuits() throws Exception {
		// the game server had moved (the navigator's first line) and is gone now
		RuntimeEnvironment.getApplication().getSharedPreferences("NaviBox", 0).edit()
				.putString("baseUrl", GAME + ":1").commit();
		// With an unreachable server the start waits for an alert rather than for a page.
		start(false);

		// The network notice shows, no game page was ever loaded, and its OK button finishes
		// NaviBox.
		assertEquals(box.getString(R.string.require_network), shadowOf(alert()).getMessage());
		assertNull(shadowOf(web).getLastLoadedUrl());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(box.isFinishing());
	}

	@Test
	public void pageThatCannotReachTheServerShowsTheErrorNotice() throws Exception {
		start();
		// A connection error during a page load shows the server notice and blanks the WebView,
		// but dismissing it keeps NaviBox running.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", GAME + "/index.php/quest");

		assertEquals(box.getString(R.string.cannot_connect_server), shadowOf(alert()).getMessage());
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(box.isFinishing());
	}

	@Test
	public void logoutLogsInAgain() throws Exception {
		start();
		page(shadowOf(web).getLastLoadedUrl());
		follow(GAME + "/index.php/mypage?uid=" + Prefs.getPrefs().getUid());

		// the community button's pages: the user logs out there and they close
		ViewGroup screen = box.findViewById(R.id.navi_relative);
		// The last child of navi_relative is the community button, which opens the SDK's pages.
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		WebView community = pages(box);
		bridge(community, "SocialService", "executeLogout", new JSONArray().put("1"));
		bridge(community, "JSUIWindow", "dismissWindow", new JSONArray());
		login(box);

		// The logout and the new login register a second guest on the platform.
		assertEquals(2, PlatformServer.users().size());
		String uid = PlatformServer.users().get(1).getString("id");
		StandInRule.until(() -> uid.equals(Prefs.getPrefs().getUid()) && shadowOf(web).getLastLoadedUrl().contains("top?uid=" + uid));
		page(shadowOf(web).getLastLoadedUrl());
		follow(GAME + "/index.php/quest?uid=" + uid);
		// the bar is the new user's: six buttons, and Home opens the new user's page
		ViewGroup buttons = box.findViewById(R.id.btn_list);
		// Seven children are base_btn plus the six bar buttons, and child 1 is Home.
		assertEquals(7, buttons.getChildCount());
		buttons.getChildAt(1).performClick();
		assertEquals(GAME + "/index.php/mypage?uid=" + uid, shadowOf(web).getLastLoadedUrl());
	}

	private void start() throws Exception {
		start(true);
	}

	/** NaviBox from the launcher: the splash, the SDK's login pages as the user plays them, then the game. */
	private void start(boolean reachable) throws Exception {
		// setup() runs create, start and resume. The controller is kept so that the music test can
		// drive pause, stop and restart.
		controller = Robolectric.buildActivity(NaviBox.class).setup();
		box = controller.get();
		web = box.findViewById(R.id.web_box);
		login(box);
		// the game's page, and the handshake that the start makes with the game server
		StandInRule.until(() -> reachable ? shadowOf(web).getLastLoadedUrl() != null && GameServer.authorizations(Prefs.getPrefs().getUid()) == 1
				: alert() != null);
	}

	/** The login pages: a new guest, then the pages close and hand the login back. */
	static void login(Activity box) throws Exception {
		WebView page = pages(box);
		// The user count is taken first, so the check below shows that the registration added
		// exactly one user.
		int users = PlatformServer.users().size();
		bridge(page, "Auth", "registerGuestUser", new JSONArray().put("1"));
		// The SDK reports the registration back to the page by loading a script that carries
		// callback "1".
		StandInRule.until(() -> shadowOf(page).getLastLoadedUrl().contains("\"callback\": \"1\""));
		assertEquals(users + 1, PlatformServer.users().size());
		// Returning the array [["0"]] closes the pages and hands the login back to NaviBox.
		bridge(page, "JSUIWindow", "dismissAndReturnArrayToNative", new JSONArray().put(new JSONArray().put("0")));
	}

	/** The SDK's pages that the app opened, loaded. */
	static WebView pages(Activity box) throws Exception {
		Intent[] started = new Intent[1];
		StandInRule.until(() -> (started[0] = shadowOf(box).getNextStartedActivity()) != null);
		// Any activity other than the SDK's web-view activity fails here.
		assertEquals(RalnevanWebViewActivity.class.getName(), started[0].getComponent().getClassName());
		View window = Robolectric.buildActivity(RalnevanWebViewActivity.class, started[0]).setup().get().getWindow().getDecorView();
		WebView[] page = new WebView[1];
		// the pages are in the activity or else in its newest dialog
		StandInRule.until(() -> (page[0] = find(window) != null ? find(window) : find(ShadowDialog.getShownDialogs())) != null
				&& shadowOf(page[0]).getLastLoadedUrl() != null && shadowOf(page[0]).getLastLoadedUrl().startsWith("http"));
		ShadowWebView shadow = shadowOf(page[0]);
		// The page's start, its full progress and its finish are replayed, so the SDK treats the
		// page as loaded.
		shadow.getWebViewClient().onPageStarted(page[0], shadow.getLastLoadedUrl(), null);
		shadow.getWebChromeClient().onProgressChanged(page[0], 100);
		shadow.getWebViewClient().onPageFinished(page[0], shadow.getLastLoadedUrl());
		// the SDK tells the loaded page its experience, on a timer of its own, before the page calls
		StandInRule.until(() -> shadow.getLastLoadedUrl().contains("JSUIWindow.experienceName"));
		return page[0];
	}

	/** The page calls native code by navigating to an mbg-bridge: URL. */
	static void bridge(WebView page, String iface, String method, JSONArray parameters) throws Exception {
		// parameterValues is the parameters' JSON text, not a nested array, and functions is the
		// text "[0]".
		JSONObject message = new JSONObject().put("interface", iface).put("method", method)
				.put("parameterValues", parameters.toString()).put("functions", "[0]");
		// The batch is "///" followed by a JSON array holding the one message, URL-encoded after
		// the mbg-bridge: scheme.
		String batch = "///" + new JSONArray().put(message);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mbg-bridge:" + URLEncoder.encode(batch, "UTF-8"));
	}

	/** The page at url loads in NaviBox's WebView, which tells its clients; returns the page. */
	private String page(String url) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// The URL is the assertion's message, so a failing page names itself.
		assertEquals(url, 200, http.getResponseCode());
		String body = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		ShadowWebView shadow = shadowOf(web);
		// The entry is pushed to history so that back and goBack see the pages the test loaded.
		shadow.pushEntryToHistory(url);
		shadow.getWebViewClient().onPageStarted(web, url, null);
		// Progress 10 is reported before the resources and 100 after them, in the order of a real
		// load.
		shadow.getWebChromeClient().onProgressChanged(web, 10);
		for (Matcher src = SRC.matcher(body); src.find(); ) {
			resource(src.group(1));
		}
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		shadow.getWebViewClient().onPageFinished(web, url);
		StandInRule.until(() -> true);
		return body;
	}

	/** The user taps a link of the shown page. */
	private void follow(String url) throws Exception {
		// NaviBox must not intercept a game link, and then the test loads the page and replays its
		// callbacks.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		web.loadUrl(url);
		page(url);
	}

	private void resource(String path) {
		// Resource paths are prefixed with GAME, so a page's src values are expected to be paths
		// on the game server.
		shadowOf(web).getWebViewClient().onLoadResource(web, GAME + path);
	}

	/** The page's script calls a method of jsInterface, on the WebView's bridge thread. */
	private void script(String method) throws Exception {
		Object iface = shadowOf(web).getJavascriptInterface("jsInterface");
		Thread bridge = new Thread(() -> {
			try {
				iface.getClass().getMethod(method).invoke(iface);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		bridge.start();
		StandInRule.until(() -> !bridge.isAlive());
		// Idling the main looper runs the UI work the bridge method posted, so the assertions that
		// follow see it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(int button) {
		alert().getButton(button).performClick();
		// Idling runs the click's posted work, for example the finish that the quit prompt starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown alert of NaviBox, if any. */
	private static AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	private void back() throws Exception {
		// Both the down and the up events are sent, as a key press delivers them.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		StandInRule.until(() -> true);
	}


	private static WebView find(Object view) {
		// For a List the search starts at the last element, so the newest dialog wins; any other
		// object starts at -1 and skips this loop.
		for (int i = view instanceof List ? ((List<?>) view).size() - 1 : -1; i >= 0; i--) {
			WebView found = find(((List<?>) view).get(i));
			if (found != null) {
				return found;
			}
		}
		if (view instanceof Dialog) {
			// A dialog is searched through its window's decor view.
			return find(((Dialog) view).getWindow().getDecorView());
		}
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T> T field(Class<?> owner, String name, Object of, Class<T> type) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// A null owner instance reads a static field, and type.cast throws if the field holds
		// another type.
		return type.cast(field.get(of));
	}
}
