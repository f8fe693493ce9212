/*
 * Exercises the SDK's Facebook jobs as the community pages call them through the tunnel, with the
 * user acting in Facebook's screens. Setup registers a guest, opens the community pages, and
 * builds their activity from the intent the SDK started. In each test, send queues a route and
 * signIn, login or answer plays the user's part, and reply takes the page's next answer. signIn
 * builds the SDK's sign-in screen, login builds Facebook's LoginActivity and returns its result to
 * the caller, and answer follows a named link in the showing dialog. Robolectric only records
 * started activities, so each of these steps must come after the send that starts them.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookInitActivity;
import com.ralnevan.global.android.social.common.FacebookSession;
import com.ralnevan.global.android.social.common.FacebookSessionSingleton;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.Launcher;
import standin.PlatformServer;

/**
 * The SDK's Facebook jobs as its pages call them through the tunnel, after a guest login, with the
 * Facebook stand-in's accounts: the user answers Facebook's dialogs by following their links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceContextImpl.class)
public class SdkFacebookTest {

	@Rule
	public final StandInRule standIns = new StandInRule();

	/**
	 * Collects the page's replies in arrival order; reply() takes the oldest, so every reply a
	 * test causes must be taken, even if unused.
	 */
	private final StandInRule.Page page = new StandInRule.Page();
	/**
	 * Set in setup; every tunnel call and every login started from the pages uses this activity.
	 */
	private Activity pages;

	/** A guest logs in, and the community pages open: their activity is the one the tunnel's calls come from. */
	@Before
	public void guestOnTheCommunityPages() throws Exception {
		Activity app = standIns.startApp();
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET); // as the device did at install
		AtomicReference<SimpleAPIStatus> registered = new AtomicReference<>();
		// The guest must exist before the pages open, so setup waits for the registration callback
		// before asking for the community UI.
		Ralnevan.__private.registerGuestUser((status, error) -> registered.set(status));
		StandInRule.await(() -> registered.get() != null);
		Service.showCommunityUI(app, (status, error) -> { });
		// showCommunityUI only records the start intent; started() waits for it, and setup() runs
		// the activity up to resumed.
		pages = Robolectric.buildActivity(RalnevanWebViewActivity.class, started()).setup().get();
	}

	@Test
	public void signInOpensASessionAndCancelIsTheUsersRefusal() throws Exception {
		send("FacebookInterface_loginToFacebook", new JSONArray().put("email"));
		// A cancelled sign-in answers with FACEBOOK_CANCEL in the second value, and the same route
		// still works when sent again.
		signIn("Cancel");
		assertEquals(ErrorMap.FACEBOOK_CANCEL.getCode(), reply().getJSONObject(1).getInt("code"));

		send("FacebookInterface_loginToFacebook", new JSONArray().put("email"));
		signIn("Ann Lee");
		// Status 0 with a null error is a success.
		assertEquals("[0,null]", reply().toString());
		assertEquals("[0,true]", call("FacebookInterface_isSessionValid").toString());
	}

	@Test
	public void userDetailsAreTheSignedInAccountsWithItsStatus() throws Exception {
		send("Auth_getFacebookUserDetails");
		signIn("Ann Lee");
		JSONArray details = reply();
		// The first value is the ordinal of the guest status and the third value is the account
		// object.
		assertEquals(Ralnevan.__private.RalnevanFacebookGuestUserStatus.alreadyLoggedIn.ordinal(), details.getInt(0));
		assertEquals("100001", details.getJSONObject(2).getString("id"));
		assertEquals("Ann Lee", details.getJSONObject(2).getString("name"));
		assertEquals("ann.lee@example.com", details.getJSONObject(2).getString("email"));

		AtomicReference<CancelableAPIStatus> loggedOut = new AtomicReference<>();
		// Revoking ends the session, so the next details call asks for a sign-in again and takes
		// the other account, whose id is 100002.
		FacebookSessionSingleton.getInstance().revokePermissions(pages, (status, result, error) -> loggedOut.set(status));
		StandInRule.await(() -> loggedOut.get() != null);
		send("Auth_getFacebookUserDetails");
		signIn("Bob Kim");
		assertEquals("100002", reply().getJSONObject(2).getString("id"));
	}

	@Test
	public void guestUpgradesWithTheFacebookAccount() throws Exception {
		send("Auth_upgradeGuestUserWithFacebook", "AnnLee", "ann.lee@example.com", "100001", "Ann", "Lee", "", true);
		signIn("Ann Lee");
		assertEquals("[0,null]", reply().toString());
		JSONObject user = call("People_getCurrentUser").getJSONObject(2);
		// The upgraded user has grade 2 and the given gamertag and first name, and the server's
		// first user record carries that gamertag too.
		assertEquals(2, user.getInt("grade"));
		assertEquals("AnnLee", user.getString("gamertag"));
		assertEquals("Ann", user.getString("name"));
		assertEquals("AnnLee", PlatformServer.users().get(0).getString("gamertag"));
	}

	@Test
	public void newFacebookAccountRegistersAUserWhoLogsInWithItAgain() throws Exception {
		send("Auth_loginToRalnevanWithFacebook");
		signIn("Bob Kim");
		// An account the platform does not know answers newEmailAddress, and the user then
		// registers with it.
		assertEquals(Ralnevan.__private.RalnevanFacebookLoginStatus.newEmailAddress.ordinal(), reply().getInt(0));
		assertEquals("[0,null]", call("Auth_registerUserWithFacebook", "bobkim", "bob.kim@example.com", "100002", "Bob", "Kim", "", true).toString());
		JSONObject bob = call("People_getCurrentUser").getJSONObject(2);
		assertEquals("bobkim", bob.getString("gamertag"));
		assertEquals("bob.kim@example.com", bob.getString("email"));

		// After logging out, a sign-in with the same account gives status 0 and the same user id
		// as at registration.
		call("SocialService_executeLogout");
		send("Auth_loginToRalnevanWithFacebook");
		signIn("Bob Kim");
		assertEquals(0, reply().getInt(0));
		assertEquals(bob.getString("id"), call("People_getCurrentUser").getJSONObject(2).getString("id"));
	}

	@Test
	public void userWhoRegisteredByNameLinksTheFacebookAccountAndLogsInWithIt() throws Exception {
		assertEquals("[0,null]", call("Auth_registerUser", "cyfan", "secret77", "cy@example.com", 1).toString());
		send("FacebookInterface_loginToFacebook", new JSONArray().put("email"));
		signIn("Cy Park");
		// The sign-in reply is taken only to keep the queue in step, so the next reply is the
		// link's.
		reply();
		assertEquals("[0,null]", call("Auth_linkCurrentUserToCurrentFacebookAccount", "100003", "Cy", "Park").toString());

		call("SocialService_executeLogout");
		send("Auth_loginToRalnevanWithFacebook");
		signIn("Cy Park");
		assertEquals(0, reply().getInt(0));
		assertEquals("cyfan", call("People_getCurrentUser").getJSONObject(2).getString("gamertag"));
	}

	@Test
	public void friendsAreTheAccountsFriendsOnceThePhotosPermissionIsGranted() throws Exception {
		signedIn();
		send("FacebookInterface_getFriends", 10, 0);
		// Started from the pages themselves; the friends call opens Facebook's login for the
		// photos permission.
		login(pages, "Ann Lee");
		JSONArray friends = reply().getJSONArray(2);
		assertEquals(2, friends.length());
		assertEquals("Bob Kim", friends.getJSONObject(0).getString("name"));
		assertEquals("100003", friends.getJSONObject(1).getString("uid"));
	}

	@Test
	public void shareAndInviteDialogsPostOrCancel() throws Exception {
		signedIn();
		send("FacebookInterface_showShareDialog");
		answer("Share");
		assertEquals("[0,null]", reply().toString());
		send("FacebookInterface_showShareDialog");
		answer("Cancel");
		// A cancelled share dialog answers USER_CANCELLED, not the FACEBOOK_CANCEL of a cancelled
		// sign-in.
		assertEquals(ErrorMap.USER_CANCELLED.getCode(), reply().getJSONObject(1).getInt("code"));

		send("FacebookInterface_showInviteDialog", "100002");
		login(pages, "Ann Lee"); // the invite asks to publish
		answer("Share");
		assertEquals("[0,null]", reply().toString());
	}

	@Test
	public void requestsDialogSendsToItsRecipients() throws Exception {
		signedIn();
		AtomicReference<CancelableAPIStatus> sent = new AtomicReference<>();
		Bundle to = new Bundle();
		to.putString("to", "100002");
		// Called on the session directly rather than through the tunnel, so the outcome arrives in
		// this callback and not in the page's replies.
		FacebookSessionSingleton.getInstance().showRequestsDialog(pages, "Come and play", to, (status, error) -> sent.set(status));
		login(pages, "Ann Lee"); // requests ask to publish
		answer("Send");
		StandInRule.await(() -> sent.get() != null);
		assertEquals(CancelableAPIStatus.success, sent.get());
	}

	@Test
	public void revokingLogsTheSessionOutAndGraphThenRefuses() throws Exception {
		signedIn();
		AtomicReference<CancelableAPIStatus> revoked = new AtomicReference<>();
		FacebookSessionSingleton.getInstance().revokePermissions(pages, (status, result, error) -> revoked.set(status));
		StandInRule.await(() -> revoked.get() != null);
		assertEquals(CancelableAPIStatus.success, revoked.get());
		assertEquals("[0,false]", call("FacebookInterface_isSessionValid").toString());

		AtomicReference<Object> me = new AtomicReference<>();
		// Each of the three outcomes sets me, so the wait ends whatever happens; the cast below
		// fails unless the request answered with an error.
		FacebookSessionSingleton.getInstance().requestGraphPath("me", new FacebookSession.FBRequestResult() {
			public void onSuccess(JSONObject result) { me.set(result); }
			public void onError(com.ralnevan.global.android.lang.Error error) { me.set(error); }
			public void onCancel() { me.set("cancel"); }
		});
		StandInRule.await(() -> me.get() != null);
		assertEquals(ErrorMap.FACEBOOK_ERROR.getCode(), ((com.ralnevan.global.android.lang.Error) me.get()).getCode());
	}

	/** The page has signed in to Facebook as Ann Lee. */
	private void signedIn() throws Exception {
		send("FacebookInterface_loginToFacebook", new JSONArray().put("email"));
		signIn("Ann Lee");
		// Status 0 means the sign-in succeeded; the reply is taken so the test's own replies come
		// next.
		assertEquals(0, reply().getInt(0));
	}

	/** The page calls native code through the tunnel, its callback last. */
	private void send(String route, Object... values) throws Exception {
		page.send(pages, route, values);
	}

	/** The values of the next reply that the page gets. */
	private JSONArray reply() throws Exception {
		StandInRule.await(() -> !page.replies.isEmpty());
		// Only the reply's parameterValues are kept: the status first, then the error or result.
		return page.replies.remove(0).getJSONArray("parameterValues");
	}

	/**
	 * Only for routes that reply without the user acting, since it waits for the reply straight
	 * after sending.
	 */
	private JSONArray call(String route, Object... values) throws Exception {
		send(route, values);
		return reply();
	}

	/** The activity that the app started, as the device starts it. */
	private static Intent started() throws Exception {
		Intent[] started = new Intent[1];
		// The array lets the lambda store the intent; each poll takes the next recorded start, and
		// the first one found is returned.
		StandInRule.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The SDK's Facebook sign-in screen opens Facebook's login, whose dialog the user answers. */
	public static void signIn(String answer) throws Exception {
		// The sign-in screen starts Facebook's login for a result, which login then waits for and
		// answers.
		login(Robolectric.buildActivity(FacebookInitActivity.class, started()).setup().get(), answer);
	}

	/** Facebook's login, started for the caller's result: the user answers its dialog, and the caller gets the result. */
	private static void login(Activity caller, String answer) throws Exception {
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		// Each poll takes the next recorded start; a start for another activity is taken and
		// dropped, so only LoginActivity's intent stops the wait.
		StandInRule.await(() -> (started[0] = shadowOf(caller).getNextStartedActivityForResult()) != null
				&& started[0].intent.getComponent().getClassName().equals(LoginActivity.class.getName()));
		ShadowActivity.IntentForResult login = started[0];
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent);
		// Set before setup so the login sees the caller it must return its result to.
		shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		Activity facebook = controller.setup().get();
		answer(answer);
		StandInRule.await(facebook::isFinishing);
		// The caller gets the login's own request code, result code and intent, as if the login
		// had returned.
		shadowOf(caller).callOnActivityResult(login.requestCode, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
	}

	/** The Facebook dialog that shows loads its page; the user follows its link named answer, which redirects to the dialog's answer. */
	private static void answer(String answer) throws Exception {
		WebView[] dialog = new WebView[1];
		// Waits for a showing dialog whose WebView has loaded a Facebook mobile page;
		// String.valueOf turns a null URL into a string that does not match.
		StandInRule.await(() -> ShadowDialog.getLatestDialog().isShowing()
				&& (dialog[0] = SdkSocialScreensTest.webView(ShadowDialog.getLatestDialog().getWindow().getDecorView())) != null && String.valueOf(dialog[0].getUrl()).startsWith("https://m.facebook.com/"));
		String page = new String(new URL(dialog[0].getUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The name is quoted, so an answer is matched literally, and the link text must be exactly
		// the answer.
		Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(answer) + "</a>").matcher(page);
		assertTrue(page, link.find());
		HttpURLConnection http = (HttpURLConnection) new URL(link.group(1)).openConnection();
		// Redirects are not followed, so the 302's Location can be read and handed to the dialog's
		// client, which must take it over for the dialog to end with that answer.
		http.setInstanceFollowRedirects(false);
		assertEquals(302, http.getResponseCode());
		assertTrue(shadowOf(dialog[0]).getWebViewClient().shouldOverrideUrlLoading(dialog[0], http.getHeaderField("Location")));
	}
}
