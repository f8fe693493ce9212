/*
 * Plays a login page against the SDK: before each test the app starts, Service.executeLogin starts
 * RalnevanWebViewActivity, and load() waits for the dialog's web view, fires its client callbacks
 * and waits for the SDK's experience script. send() calls native code as the page would, by
 * passing an mbg-bridge: URL to shouldOverrideUrlLoading, and reply() reads the answer from the
 * last javascript: URL the SDK loaded. The login callback's status and error land in two atomic
 * fields, which tests await after the page dismisses itself.
 */
package com.ralnevan.global.android.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.a1683.WorldOfMonster_Android.SdkFacebookTest;
import com.ralnevan.ww.a1683.WorldOfMonster_Android.StandInRule;
import com.ralnevan.ww.android.CacheManager;

import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.Launcher;
import standin.PlatformServer;

/**
 * The SDK's own pages as a new user meets them: Service.executeLogin opens the login page, whose
 * part the test plays the way a page does (loads through the web view's clients, calls through
 * mbg-bridge: URLs), reading its replies from the scripts the SDK runs in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceContextImpl.class)
public class SdkPagesTest {

	@Rule
	public final StandInRule standIns = new StandInRule();

	private Activity app;
	private Activity pages;
	private WebView page;
	/**
	 * Set by the login callback; tests wait on this one, so it stays null until the login flow
	 * ends.
	 */
	private final AtomicReference<CancelableAPIStatus> login = new AtomicReference<>();
	private final AtomicReference<Error> loginError = new AtomicReference<>();

	@Before
	public void openLoginPage() throws Exception {
		app = standIns.startApp();
		// The error is stored before the status, so once a test sees the status the error is
		// already there.
		Service.executeLogin(app, (status, error) -> {
			loginError.set(error);
			login.set(status);
		});
		Intent[] started = new Intent[1];
		StandInRule.await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		// executeLogin only starts the activity; the test builds it from the captured intent so
		// the login page can load.
		pages = Robolectric.buildActivity(RalnevanWebViewActivity.class, started[0]).setup().get();
		load("/Registration.html");
	}

	@Test
	public void newUserRegistersAsGuestAndLogsInThroughTheLoginPage() throws Exception {
		// The callback id "g" is the only parameter, and the reply is found by it.
		send("Auth", "registerGuestUser", new JSONArray().put("g"));
		assertEquals("[0,null]", reply("g").getJSONArray("parameterValues").toString());
		JSONObject guest = PlatformServer.users().get(0);
		// A guest registered this way has grade 1.
		assertEquals(1, guest.getInt("grade"));

		String name = guest.getString("nickname");
		send("Auth", "loginWithUsernameAndPassword", new JSONArray().put(name).put("wrong").put("l1"));
		// A wrong password answers failure, status 1.
		assertEquals(1, reply("l1").getJSONArray("parameterValues").getInt(0));
		// The guest's secret saved on the device serves as its password.
		String secret = MBUUser.getSavedGuestSecret(RalnevanState.getContext());
		send("Auth", "loginWithUsernameAndPassword", new JSONArray().put(name).put(secret).put("l2"));
		assertEquals("[0,null]", reply("l2").getJSONArray("parameterValues").toString());

		// The page returns ["0"], which the SDK turns into a successful login.
		send("JSUIWindow", "dismissAndReturnArrayToNative", new JSONArray().put(new JSONArray().put("0")));
		StandInRule.await(() -> login.get() != null);
		assertEquals(CancelableAPIStatus.success, login.get());
		// The credentials saved on the device hold a token the platform accepts as a live session.
		assertTrue(PlatformServer.isSessionValid(CacheManager.loadCredentials(RalnevanState.getContext()).getAuth_token()));
	}

	@Test
	public void newUserRegistersByNameAndLogsInAgainWithIt() throws Exception {
		// An empty name is refused with status 1; the next call sends the same data with a name.
		send("Auth", "registerUser", new JSONArray().put("").put("secret77").put("knight7@example.com").put(1).put("r0"));
		assertEquals(1, reply("r0").getJSONArray("parameterValues").getInt(0));
		send("Auth", "registerUser", new JSONArray().put("knight7").put("secret77").put("knight7@example.com").put(1).put("r1"));
		assertEquals("[0,null]", reply("r1").getJSONArray("parameterValues").toString());

		AtomicReference<User> current = new AtomicReference<>();
		People.getCurrentUser((status, error, user) -> current.set(user));
		StandInRule.await(() -> current.get() != null);
		JSONObject user = current.get().toJson();
		assertEquals("knight7", user.getString("gamertag"));
		assertEquals("knight7", user.getString("nickname"));
		// A user registered by name has grade 2, where a guest has 1.
		assertEquals(2, user.getInt("grade"));
		send("Auth", "loginWithUsernameAndPassword", new JSONArray().put("knight7").put("secret77").put("l"));
		assertEquals("[0,null]", reply("l").getJSONArray("parameterValues").toString());
	}

	@Test
	public void loginPageDismissedWithoutLoginGivesCancel() throws Exception {
		// Closing the page with no result gives cancel, not error.
		send("JSUIWindow", "dismissWindow", new JSONArray());
		StandInRule.await(() -> login.get() != null);
		assertEquals(CancelableAPIStatus.cancel, login.get());
	}

	@Test
	public void pagePresentsAnExperienceAndATabOpensAUrlAndDismissesWithItsResult() throws Exception {
		send("JSUIWindow", "presentExperienceWithOptions", new JSONArray().put("GamesList").put(new JSONObject()));
		load("/GamesList.html");
		// The SDK tells the new page which experience it shows through a script it runs there.
		StandInRule.await(() -> lastScript().contains("JSUIWindow.experienceName='GamesList'"));
		// the platform's experiences have one tab each: the page shows its tab again, with options
		send("JSUIWindow", "presentTabWithOptions", new JSONArray().put("GamesList").put(new JSONObject().put("userId", "7")));
		load("/GamesList.html");
		// Tab name and options reach the page as one script, the options as JSON.
		StandInRule.await(() -> lastScript().contains("JSUIWindow.tabName='GamesList';JSUIWindow.tabOptions={\"userId\":\"7\"}"));
		send("JSUIWindow", "documentLoaded", new JSONArray().put("d"));
		// documentLoaded must not make the SDK reload the page.
		assertEquals(0, shadowOf(page).getReloadInvocations());

		send("JSUIWindow", "openURL", new JSONArray().put("http://www.example.com/news"));
		// openURL starts an activity from the web view activity with the URL as its data.
		assertEquals("http://www.example.com/news", shadowOf(pages).getNextStartedActivity().getDataString());
		send("JSUIWindow", "setOpaque", new JSONArray().put(true));
		// The returned array is status, description and code: "1" gives error, with description
		// "Not now" and code 42.
		send("JSUIWindow", "dismissAndReturnArrayToNative", new JSONArray().put(new JSONArray().put("1").put("Not now").put("42")));
		StandInRule.await(() -> login.get() != null);
		assertEquals(CancelableAPIStatus.error, login.get());
		assertEquals(42, loginError.get().getCode());
		assertEquals("Not now", loginError.get().getDescription());
	}

	@Test
	public void experienceTheSitemapLacksClosesThePagesWithAnError() throws Exception {
		// The sitemap has no such experience, so the pages close and the login ends in error.
		send("JSUIWindow", "presentExperienceWithOptions", new JSONArray().put("NoSuchExperience").put(new JSONObject()));
		StandInRule.await(() -> login.get() != null);
		assertEquals(CancelableAPIStatus.error, login.get());
		assertEquals(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE.getCode(), loginError.get().getCode());
	}

	@Test
	public void facebookSignInThroughItsDialogReachesThePage() throws Exception {
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET); // as the device did at install
		// A guest must exist before Facebook sign-in; its reply is awaited so registration ends
		// first.
		send("Auth", "registerGuestUser", new JSONArray().put("g"));
		reply("g");
		send("FacebookInterface", "loginToFacebook", new JSONArray().put(new JSONArray().put("email")).put("fb1"));
		// Signs in through the Facebook dialog the SDK opened, as the user "Ann Lee".
		SdkFacebookTest.signIn("Ann Lee");
		assertEquals("[0,null]", reply("fb1").getJSONArray("parameterValues").toString());
	}

	/** The page at the URL ending in path loads, as the web view reports it through its clients. */
	private void load(String path) throws Exception {
		// The web view lives in a shown dialog and may appear later, so this waits until one is
		// found and its last URL ends in path.
		StandInRule.await(() -> (page = webView()) != null && String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith(path));
		ShadowWebView shadow = shadowOf(page);
		// The clients are called by hand in the order a page load reports: started, progress 100,
		// finished.
		shadow.getWebViewClient().onPageStarted(page, shadow.getLastLoadedUrl(), null);
		shadow.getWebChromeClient().onProgressChanged(page, 100);
		shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
		// the SDK tells the loaded page its experience, on a timer of its own, before the page calls
		StandInRule.await(() -> lastScript().contains("JSUIWindow.experienceName"));
	}

	/** The page calls native code: it navigates to an mbg-bridge: URL; its last parameter names its callback. */
	private void send(String iface, String method, JSONArray parameters) throws Exception {
		// functions gives the index of the last parameter, the callback: with ["g"] it is "[0]",
		// with an empty array "[-1]".
		JSONObject message = new JSONObject().put("interface", iface).put("method", method)
				.put("parameterValues", parameters.toString()).put("functions", "[" + (parameters.length() - 1) + "]");
		// The message goes as a one-element array after "///", URL-encoded with UTF-8 and prefixed
		// with the bridge scheme.
		String url = "mbg-bridge:" + URLEncoder.encode("///" + new JSONArray().put(message), "UTF-8");
		// true means the SDK took over the navigation and handled the call.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
	}

	/** The reply that the SDK sends to the page's callback through Router.incomingMessages. */
	private JSONObject reply(String callback) throws Exception {
		String prefix = "Router.incomingMessages([";
		// Waits until the last script is a reply whose object ends with this callback, for "g" a
		// script ending in "g"}]);.
		StandInRule.await(() -> lastScript().startsWith(prefix) && lastScript().endsWith("\"" + callback + "\"}]);"));
		// Strips the prefix and the closing three characters "]);", leaving the reply object.
		return new JSONObject(lastScript().substring(prefix.length(), lastScript().length() - 3));
	}

	private String lastScript() {
		String url = String.valueOf(shadowOf(page).getLastLoadedUrl());
		// The SDK runs its scripts by loading javascript: URLs; any other last URL gives the empty
		// string, which no check matches.
		return url.startsWith("javascript:") ? url.substring("javascript:".length()) : "";
	}

	private static WebView webView() {
		WebView found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// The first web view found wins; dialogs shown later are still walked but cannot
			// replace it.
			found = found != null ? found : find(dialog.getWindow().getDecorView());
		}
		return found;
	}

	private static WebView find(View view) {
		WebView found = view instanceof WebView ? (WebView) view : null;
		// Depth-first through child views, stopping at the first WebView found.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = find(((ViewGroup) view).getChildAt(i));
		}
		return found;
	}
}
