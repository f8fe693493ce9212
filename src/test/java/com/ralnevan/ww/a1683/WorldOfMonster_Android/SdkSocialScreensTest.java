package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevan.global.android.InstallReceiver;
import com.ralnevan.global.android.MessageQueueController;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.NotificationActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.social.Reward;
import com.ralnevan.ww.android.social.ui.USAvatarPickerActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.social.ui.USFriendPickerIntermediateActivity;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.Launcher;
import standin.PlatformServer;

/**
 * The SDK's social screens, notifications and install referrer, as a game calls them, as their
 * pages call them through the tunnel and as the device delivers broadcasts, against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.DeviceContextImpl.class, Launcher.DeviceTabHost.class, Launcher.DeviceTabSpec.class,
		Launcher.DeviceTabActivity.class, Launcher.DeviceLocalActivityManager.class })
public class SdkSocialScreensTest {

	@Rule
	public final StandInRule standIns = new StandInRule();

	// Set anew in @Before; it is the host activity that the SDK starts its pages and screens from.
	private Activity app;
	// Collects the tunnel replies of every message sent in one test, in arrival order; call()
	// finds its own reply by the list size before sending.
	private final StandInRule.Page page = new StandInRule.Page();

	@Before
	public void startApp() throws Exception {
		app = standIns.startApp();
	}

	@Test
	public void profileOfAnotherUserOpensItsPageAndItsDismissFreesTheScreens() throws Exception {
		// The first guest owns the profile; registering a second guest logs that one in, so the
		// profile belongs to another user.
		String other = guest();
		guest();
		AtomicReference<Service.IOpenUserProfileCallback.APIStatus> closed = new AtomicReference<>();

		Service.openUserProfile(app, other, (Service.IOpenUserProfileCallback) (status, error) -> closed.set(status));
		Intent pages = pages();
		RalnevanWebViewConfig config = pages.getParcelableExtra("webview_config");
		assertEquals("OtherUserProfile", config.getUrl());
		assertEquals(other, config.getOptions().getString("userId"));
		// While the first profile screen is still open, a second request is refused with
		// UI_ACTIVITY_ALREADY_SHOWING, which the callback checks.
		Service.openUserProfile(app, other, (Service.IOpenUserProfileCallback) (status, error) -> assertEquals(
				ErrorMap.UI_ACTIVITY_ALREADY_SHOWING.getCode(), error.getCode()));

		// A dismiss from the page's script completes the first callback with dismiss and frees the
		// screen for the next request.
		dismissWindow(pages);
		StandInRule.await(() -> closed.get() != null);
		assertEquals(Service.IOpenUserProfileCallback.APIStatus.dismiss, closed.get());
		Service.openUserProfile(app, other, (Service.IOpenUserProfileCallback) (status, error) -> { });
		// pages() consumes the next started intent, so this shows that a new profile screen opened
		// after the dismiss.
		assertEquals("OtherUserProfile", ((RalnevanWebViewConfig) pages().getParcelableExtra("webview_config")).getUrl());
	}

	@Test
	public void guestsOwnProfileIsTheUpgradePage() throws Exception {
		String me = guest();

		// A guest opening their own profile is sent to the upgrade page instead of a profile page.
		Service.openUserProfile(app, me, (Service.IOpenUserProfileCallback) (status, error) -> { });
		RalnevanWebViewConfig config = pages().getParcelableExtra("webview_config");
		assertEquals("UpgradeUser", config.getUrl());
		assertEquals("upgradeChrome", config.getOptions().getString("UPGRADE_EXPERIENCE"));
	}

	@Test
	public void communityButtonFromAPageOpensTheCommunityPages() throws Exception {
		guest();

		// Page.send appends the callback id "cb" after 1 and "blue".
		send("SocialService_showCommunityButton", 1, "blue");
		ViewGroup content = app.findViewById(android.R.id.content);
		// The button's container is taken to be the newest child of the content view, with the
		// clickable view two levels inside it.
		ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		((ViewGroup) container.getChildAt(0)).getChildAt(0).performClick();

		assertEquals("GamesList", ((RalnevanWebViewConfig) pages().getParcelableExtra("webview_config")).getUrl());
	}

	@Test
	public void friendPickerListsTheFriendsAndGivesBackThePickedOne() throws Exception {
		String friend = guest();
		guest();
		People.__private.removeFriend(friend, (status, error) -> { });
		StandInRule.await(() -> platformList(1, "friends").length() > 0);
		AtomicReference<List<User>> picked = new AtomicReference<>();

		// A limit of 3; the callback asserts success and hands back the picked friends.
		Service.openFriendPicker(app, 3, (Service.IOpenFriendPickerCallback) (status, error, pickedFriends, invited) -> {
			assertEquals(DismissableAPIStatus.success, status);
			picked.set(pickedFriends);
		});
		// The picker opens through an intermediate activity; each one is built from the intent its
		// predecessor started, since Robolectric does not launch started activities by itself.
		Activity host = Robolectric.buildActivity(USFriendPickerIntermediateActivity.class, started(app)).setup().get();
		USFriendPickerActivity picker = Robolectric.buildActivity(USFriendPickerActivity.class, started(host)).setup().get();
		ListView list = friendList(picker);
		ViewGroup row = (ViewGroup) list.getChildAt(0);
		// In a row, child 1 holds the nickname and child 3 is the pick control; the first row is
		// the first registered guest.
		assertEquals(PlatformServer.users().get(0).getString("nickname"), ((TextView) row.getChildAt(1)).getText().toString());
		row.getChildAt(3).performClick();
		// Picking one friend under a limit of 3 leaves 3 - 1 = 2 in the counter.
		assertEquals("2 left", ((TextView) picker.findViewById(R.id.friendPickerFriendsLeftTextView)).getText().toString());
		picker.findViewById(R.id.friendPickerConfirmButton).performClick();

		StandInRule.await(() -> picked.get() != null);
		assertEquals(friend, picked.get().get(0).getId());
		// Confirming finishes the picker and its intermediate host.
		assertTrue(picker.isFinishing() && host.isFinishing());
	}

	@Test
	public void friendPickerRefusesAFriendPastTheLimitWithAToast() throws Exception {
		String first = guest();
		String second = guest();
		guest();
		People.__private.removeFriend(first, (status, error) -> { });
		People.__private.removeFriend(second, (status, error) -> { });
		// User index 2 is the third guest, the one logged in; the test waits until both earlier
		// guests are in that user's friends list.
		StandInRule.await(() -> platformList(2, "friends").length() == 2);
		AtomicReference<List<User>> picked = new AtomicReference<>();

		// A limit of 1 makes the second pick exceed it.
		Service.openFriendPicker(app, 1, (Service.IOpenFriendPickerCallback) (status, error, pickedFriends, invited) -> picked.set(pickedFriends));
		Activity host = Robolectric.buildActivity(USFriendPickerIntermediateActivity.class, started(app)).setup().get();
		USFriendPickerActivity picker = Robolectric.buildActivity(USFriendPickerActivity.class, started(host)).setup().get();
		ListView list = friendList(picker);
		((ViewGroup) list.getChildAt(0)).getChildAt(3).performClick();
		((ViewGroup) list.getChildAt(1)).getChildAt(3).performClick();

		// The second pick is refused with a toast, so confirming returns only the first friend.
		assertEquals("You can't pick any more friends.", ShadowToast.getTextOfLatestToast());
		picker.findViewById(R.id.friendPickerConfirmButton).performClick();
		StandInRule.await(() -> picked.get() != null);
		assertEquals(1, picked.get().size());
	}

	@Test
	public void avatarPickerSetsTheChosenBadgeAsTheUsersPicture() throws Exception {
		String me = guest();

		// The picker is requested through the tunnel as a page would, and its activity is then
		// built from the intent the app started.
		send("UserSettings_presentProfileImagePicker");
		Robolectric.buildActivity(USAvatarPickerActivity.class, started(app)).setup();
		// The grid lives in a dialog the picker shows and its adapter fills asynchronously; at
		// least two items are needed because the test picks index 1.
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.avatarImagesGrid);
		StandInRule.await(() -> grid.getAdapter().getCount() > 1);
		// populateItems makes Robolectric create the grid's child views, so child 1 exists to be
		// clicked.
		shadowOf(grid).populateItems();
		String badge = (String) grid.getAdapter().getItem(1);
		grid.getChildAt(1).performClick();

		StandInRule.await(() -> !page.replies.isEmpty());
		// The first reply is the picker's answer to the page's callback.
		assertEquals("[null,false,\"2\"]", page.replies.get(0).getJSONArray("parameterValues").toString());
		// The chosen badge must now be the user's thumbnail, read back through a second tunnel
		// call whose value at index 2 is the user.
		assertEquals(badge, call("People_getUserForId", me).getJSONObject(2).getString("thumbnailUrl"));
	}

	@Test
	public void settingsPageSavesTheProfileAndTheAccount() throws Exception {
		guest();
		// The saved guest username is read now so the test can log in with the password that the
		// account settings set below.
		String name = MBUUser.getSavedGuestUsername(app);

		JSONObject profile = call("UserSettings_saveAccountProfile", "Ann", "Lee", "I hunt monsters").getJSONObject(1);
		assertEquals("I hunt monsters", profile.getString("about_me"));
		// Element 0 of this reply is JSON null when the account settings are saved.
		JSONArray account = call("UserSettings_saveAccountSettings", "ann@example.com", "n3w-secret", true, false);
		assertEquals(JSONObject.NULL, account.get(0));

		assertEquals("ann@example.com", PlatformServer.users().get(0).getString("email"));
		AtomicReference<SimpleAPIStatus> login = new AtomicReference<>();
		// Logging in with the new password shows that the account settings reached the server.
		Ralnevan.__private.loginWithUsernameAndPassword(name, "n3w-secret", (status, error) -> login.set(status));
		StandInRule.await(() -> login.get() != null);
		assertEquals(SimpleAPIStatus.success, login.get());
	}

	@Test
	public void notificationsCanBeTurnedOffAndAPushIsSentToTheUserNamed() throws Exception {
		String recipient = guest();
		guest();

		// Each reply reads [0, null, value]; the getter reads back the setting just changed, from
		// true to false.
		assertEquals("[0,null,true]", call("RemoteNotification_getRemoteNotificationsEnabled").toString());
		assertEquals("[0,null]", call("RemoteNotification_setRemoteNotificationsEnabled", false).toString());
		assertEquals("[0,null,false]", call("RemoteNotification_getRemoteNotificationsEnabled").toString());
		// The push goes to the first guest while the second is logged in; element 2 of the reply
		// carries the id that the platform gave the push.
		JSONArray sent = call("RemoteNotification_sendToUserId", recipient, "Your turn!", 0, "", "turn", "normal", "",
				new JSONArray(), new JSONArray());

		JSONObject push = PlatformServer.notifications().get(0);
		assertEquals(push.getString("id"), sent.getJSONObject(2).getString("id"));
		assertEquals(recipient, push.getString("recipient"));
		assertEquals("Your turn!", push.getJSONObject("payload").getString("message"));
	}

	@Test
	public void deviceTokenReachesThePlatformAndATappedPushOpensTheAppWithItsEvent() throws Exception {
		guest();
		Application device = RuntimeEnvironment.getApplication();

		// The registration broadcast delivers a device token; with one guest, user index 0 is the
		// logged-in user, whose stored token gains a "GCM:" prefix.
		device.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(device.getPackageName())
				.putExtra("registration_id", "token-1"));
		StandInRule.await(() -> platformList(0, "pushTokens").toString().equals("[\"GCM:token-1\"]"));
		// An ordered broadcast with no receiver permission stands for an arriving push; idling the
		// looper lets the receiver post the notification.
		device.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(device.getPackageName())
				.putExtra("id", "1").putExtra("message", "Your turn!").putExtra("extras", "{}"), null);
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf(device.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Your turn!", shown.tickerText.toString());

		// The count taken before the tap picks out the analytics event that the tap records.
		int before = PlatformServer.analyticsEvents().size();
		// Sending the content intent starts NotificationActivity; it is built from that intent and
		// must in turn start NaviBox.
		shown.contentIntent.send();
		Activity tapped = Robolectric.buildActivity(NotificationActivity.class, started(device)).create().get();
		assertEquals(NaviBox.class.getName(), started(tapped).getComponent().getClassName());
		StandInRule.await(() -> PlatformServer.analyticsEvents().size() > before);
		JSONObject event = PlatformServer.analyticsEvents().get(before).getJSONObject("event");
		assertEquals("NTFYACT", event.getString("evid"));
		assertEquals("Your turn!", event.getJSONObject("evpl").getString("alert"));
	}

	@Test
	public void systemMessageOfALoginIsShownInTheGamesActivity() throws Exception {
		// Clearing the static message queue keeps messages from earlier tests out of the dialog
		// check.
		MessageQueueController.getInstance().getMessageQueue().clear();
		FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The SDK is hosted in a FragmentActivity registered as its UI host and initialized
		// directly instead of through startApp.
		Ralnevan.registerAsUIHostingActivity(game);
		try {
			Ralnevan.getInstance().initialize(game, ServerMode.PRODUCTION, Consts.ralnevanAppKey, "1", Consts.ralnevanConKey,
					Consts.ralnevanSecret);
			String inviter = guest();
			String name = MBUUser.getSavedGuestUsername(game);
			String secret = MBUUser.getSavedGuestSecret(game);
			guest();
			AtomicReference<SimpleAPIStatus> redeemed = new AtomicReference<>();
			// The second guest redeems the first guest's code, "INV" followed by that guest's id,
			// which gives the first guest a message.
			Reward.redeemRewardCode("INV" + inviter, (status, error, user, redemptions, payload) -> redeemed.set(status));
			StandInRule.await(() -> redeemed.get() != null);

			// Logging back in as the inviter, with the name and secret saved before the second
			// guest registered, makes the message appear as an AlertDialog in the game activity.
			Ralnevan.__private.loginWithUsernameAndPassword(name, secret, (status, error) -> { });
			StandInRule.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
			AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("New friend", shadowOf(alert).getTitle().toString());
			assertEquals(PlatformServer.users().get(1).getString("nickname") + " joined with your code INV" + inviter + ".",
					shadowOf(alert).getMessage().toString());
			// Pressing the positive button and idling the looper must close the dialog.
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(alert.isShowing());
		} finally {
			// Runs in finally, so the activity registered as UI host gets onDestroy even when an
			// assertion fails.
			Ralnevan.registerAsUIHostingActivity(game).onDestroy();
		}
	}

	@Test
	public void installReferrerIsKeptDecodedAndOnlyTheFirst() throws Exception {
		Application device = RuntimeEnvironment.getApplication();

		// Two referrers arrive and only the first is kept, percent-decoded: %3D becomes = and %26
		// becomes &.
		for (String referrer : new String[] { "utm_source%3Dnews%26utm_medium%3Demail", "utm_source%3Dother" }) {
			device.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(device.getPackageName())
					.putExtra("referrer", referrer));
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals("utm_source=news&utm_medium=email", InstallReceiver.readInstallReferrer(device));
	}

	@Test
	public void installReferrerThatCannotBeDecodedIsKeptAsItCame() throws Exception {
		Application device = RuntimeEnvironment.getApplication();
		// "%3" is an incomplete percent escape, so decoding fails and the referrer is stored as it
		// came.
		device.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(device.getPackageName())
				.putExtra("referrer", "utm_source%3"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source%3", InstallReceiver.readInstallReferrer(device));
	}

	/** A page's message through the tunnel, the callback id last. */
	private void send(String route, Object... values) throws Exception {
		page.send(app, route, values);
	}

	/** A page's message; answers the values of its reply. */
	private JSONArray call(String route, Object... values) throws Exception {
		// Replies accumulate across calls, so the size before sending is the index of this call's
		// reply.
		int before = page.replies.size();
		send(route, values);
		StandInRule.await(() -> page.replies.size() > before);
		return page.replies.get(before).getJSONArray("parameterValues");
	}

	/** Registers a guest, who is then logged in, and answers its id. */
	private static String guest() throws Exception {
		AtomicReference<SimpleAPIStatus> registered = new AtomicReference<>();
		Ralnevan.__private.registerGuestUser((status, error) -> registered.set(status));
		StandInRule.await(() -> registered.get() != null);
		// The newest platform user is the guest just registered.
		List<JSONObject> users = PlatformServer.users();
		return users.get(users.size() - 1).getString("id");
	}

	/** The picker's list of the user's friends, once they are fetched and shown. */
	private static ListView friendList(USFriendPickerActivity picker) throws Exception {
		// The list belongs to the activity that the picker's LocalActivityManager currently shows,
		// not to the picker itself.
		ListView list = ((ListActivity) picker.getLocalActivityManager().getCurrentActivity()).getListView();
		StandInRule.await(() -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		return list;
	}

	/** A list that the platform keeps for the user made n-th. */
	private static JSONArray platformList(int user, String key) {
		try {
			// A JSONException becomes an AssertionError so the helper can run inside a
			// BooleanSupplier, which cannot throw checked exceptions.
			return PlatformServer.users().get(user).getJSONArray(key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The activity that the context started, once it has. */
	private static Intent started(android.content.Context context) throws Exception {
		// The one-element array lets the lambda keep the intent it polled; getNextStartedActivity
		// consumes it, so a second call would not return it.
		Intent[] started = new Intent[1];
		// Robolectric keeps separate started-intent queues for an Activity and for the
		// Application, hence the two shadows.
		StandInRule.await(() -> (started[0] = context instanceof Activity ? shadowOf((Activity) context).getNextStartedActivity()
				: shadowOf((Application) context).getNextStartedActivity()) != null);
		return started[0];
	}

	/** The SDK's pages that the app opened. */
	private Intent pages() throws Exception {
		Intent pages = started(app);
		assertEquals(RalnevanWebViewActivity.class.getName(), pages.getComponent().getClassName());
		return pages;
	}

	/** The pages load in their activity, then their script closes them through mbg-bridge. */
	private static void dismissWindow(Intent pages) throws Exception {
		// The WebView is searched for in the shown dialogs until one has loaded an http URL.
		Robolectric.buildActivity(RalnevanWebViewActivity.class, pages).setup();
		WebView[] web = new WebView[1];
		StandInRule.await(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				web[0] = web[0] != null ? web[0] : webView(dialog.getWindow().getDecorView());
			}
			return web[0] != null && String.valueOf(shadowOf(web[0]).getLastLoadedUrl()).startsWith("http");
		});
		ShadowWebView shown = shadowOf(web[0]);
		// The page lifecycle is driven by hand (started, 100% progress, finished), so the SDK sees
		// a loaded page before the bridge message arrives.
		shown.getWebViewClient().onPageStarted(web[0], shown.getLastLoadedUrl(), null);
		shown.getWebChromeClient().onProgressChanged(web[0], 100);
		shown.getWebViewClient().onPageFinished(web[0], shown.getLastLoadedUrl());
		JSONObject message = new JSONObject().put("interface", "JSUIWindow").put("method", "dismissWindow").put("parameterValues", "[]");
		// The message is a JSON array of interface, method and parameterValues, URL-encoded after
		// "///" on the mbg-bridge scheme, which the WebViewClient intercepts.
		shown.getWebViewClient().shouldOverrideUrlLoading(web[0], "mbg-bridge:" + URLEncoder.encode("///" + new JSONArray().put(message), "UTF-8"));
	}

	// A depth-first search that returns the view itself if it is a WebView, otherwise the first
	// WebView among its descendants; the loop stops once one is found.
	static WebView webView(View view) {
		WebView found = view instanceof WebView ? (WebView) view : null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = webView(((ViewGroup) view).getChildAt(i));
		}
		return found;
	}
}
