package com.ralnevan.global.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.a1683.WorldOfMonster_Android.StandInRule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Launcher;
import standin.PlatformServer;

/**
 * The SDK's data APIs as its pages call them through the tunnel, for guests that the SDK
 * registered with the platform stand-in (the last one registered is logged in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceContextImpl.class)
public class SdkDataApisTest {

	@Rule
	public final StandInRule standIns = new StandInRule();

	private Activity activity;
	/**
	 * Counter for callback ids; JUnit makes a new instance per test, so ids start at "0" in each
	 * test and never repeat within one.
	 */
	private int calls;
	private final StandInRule.Page page = new StandInRule.Page();

	@Before
	public void startApp() throws Exception {
		activity = standIns.startApp();
	}

	/** Sends one message, its own callback id last, and answers the values of the reply to it. */
	private JSONArray call(String route, Object... values) throws Exception {
		JSONArray parameters = new JSONArray();
		for (Object value : values) {
			parameters.put(value);
		}
		// The callback id goes last among the parameters, after the route's own values.
		String callback = String.valueOf(calls++);
		// The route is split at its first underscore: "GameLeaderboard_getAllLeaderboards" gives
		// interface "GameLeaderboard" and method "getAllLeaderboards".
		int split = route.indexOf('_');
		JsApiTunnelHandlers.handleMessages(page, activity, new JSONArray().put(new JSONObject()
				.put("interface", route.substring(0, split)).put("method", route.substring(split + 1))
				.put("parameterValues", parameters.put(callback).toString())).toString());
		JSONObject[] reply = new JSONObject[1];
		// The reply can arrive on another thread, so this waits until a reply carries this call's
		// callback id instead of reading the list at once.
		StandInRule.await(() -> (reply[0] = page.replies.stream().filter(r -> r.optString("callback").equals(callback))
				.findFirst().orElse(null)) != null);
		return reply[0].getJSONArray("parameterValues");
	}

	/** Registers a guest, who is then logged in, and answers its id. */
	private static String guest() throws Exception {
		AtomicReference<SimpleAPIStatus> registered = new AtomicReference<>();
		// Registers through the private API, not through a page, and waits for its callback before
		// reading the user list.
		Ralnevan.__private.registerGuestUser((status, error) -> registered.set(status));
		StandInRule.await(() -> registered.get() != null);
		assertEquals(SimpleAPIStatus.success, registered.get());
		List<JSONObject> users = PlatformServer.users();
		return users.get(users.size() - 1).getString("id");
	}

	private static JSONObject user(String id) throws Exception {
		return new JSONObject().put("id", id);
	}

	/** The reply's keys and values, which stand in two lists in the same order. */
	private static Map<String, String> entries(JSONArray reply) throws Exception {
		Map<String, String> entries = new HashMap<>();
		// Index 2 holds the keys and index 3 the values; the i-th key is paired with the i-th
		// value.
		for (int i = 0; i < reply.getJSONArray(2).length(); i++) {
			entries.put(reply.getJSONArray(2).getString(i), reply.getJSONArray(3).getString(i));
		}
		return entries;
	}

	private static void assertSuccess(JSONArray reply) throws Exception {
		// The whole reply is the failure message, so a failing assert shows the error object that
		// came back.
		assertEquals(reply.toString(), 0, reply.getInt(0));
	}

	@Test
	public void peopleGivesUsersInvitesFriendsAndPagesThem() throws Exception {
		String first = guest();
		String second = guest();
		String me = guest();

		JSONArray current = call("People_getCurrentUser");
		assertEquals(me, current.getJSONObject(2).getString("id"));
		JSONArray users = call("People_getUsersForIds", new JSONArray().put(first).put(me));
		// The first user asked for, first, comes back first, so the ids' order is kept.
		assertEquals(PlatformServer.users().get(0).getString("nickname"), users.getJSONArray(2).getJSONObject(0).getString("nickname"));
		assertSuccess(call("People_sendFriendInviteToUserIfPossible", first));
		assertSuccess(call("People_sendFriendInviteToUserIfPossible", second));
		// Users are listed in registration order, so index 2 is me; both invites were added to my
		// friends, in the order sent.
		assertEquals(new JSONArray().put(first).put(second).toString(), PlatformServer.users().get(2).getJSONArray("friends").toString());

		// pages of one, the second and the first: page size and offset reach the server in their places
		JSONArray friends = call("People_getFriendsForUser", user(me), 1, 1);
		// With a page of one at offset 1, only the second friend, second, comes back.
		assertEquals(second, friends.getJSONArray(2).getJSONObject(0).getString("id"));
		assertEquals(1, friends.getJSONArray(2).length());
		JSONArray withGame = call("People_getFriendsWithGameForUser", user(me), 1, 0);
		// Offset 0 gives the first friend invited, first.
		assertEquals(first, withGame.getJSONArray(2).getJSONObject(0).getString("id"));
		assertEquals(1, withGame.getJSONArray(2).length());
	}

	@Test
	public void appdataSetsGetsAndDeletesTheUsersEntries() throws Exception {
		guest();

		// Keys and values go as two arrays paired by index; the non-ASCII value checks that text
		// passes through unchanged.
		assertSuccess(call("Appdata_updateEntries", new JSONArray().put("level").put("gold").put("hero"), new JSONArray().put("7").put("250").put("ドラゴン")));
		assertEquals(Map.of("level", "7", "gold", "250", "hero", "ドラゴン"), entries(call("Appdata_getEntriesForKeys", new JSONArray().put("level").put("gold").put("hero"))));
		assertSuccess(call("Appdata_deleteEntriesForKeys", new JSONArray().put("level")));
		// After level is deleted, asking for level and gold answers gold alone, so a missing key
		// is left out rather than given an empty value.
		assertEquals(Map.of("gold", "250"), entries(call("Appdata_getEntriesForKeys", new JSONArray().put("level").put("gold"))));
	}

	@Test
	public void blacklistListsAPageOfBlockedUsersAndTellsWhoIsBlocked() throws Exception {
		String first = guest();
		String second = guest();
		String me = guest();
		// me blocks first, then second, so my blacklist holds them in that order.
		PlatformServer.block(me, first);
		PlatformServer.block(me, second);

		JSONArray page = call("Blacklist_fetchBlacklistOfUser", user(me), 1, 1);
		assertSuccess(page);
		assertEquals(1, page.getJSONArray(2).length());
		// A page of one at offset 1 gives the second user blocked.
		assertEquals(second, page.getJSONArray(2).getJSONObject(0).getString("id"));
		assertEquals(true, call("Blacklist_checkBlacklistOfUserForUser", user(me), user(first)).getBoolean(2));
		// Blocking has a direction: me blocks first, but first does not block me.
		assertEquals(false, call("Blacklist_checkBlacklistOfUserForUser", user(first), user(me)).getBoolean(2));
	}

	@Test
	public void profanityCheckFlagsProfaneText() throws Exception {
		guest();

		// The route's single result, the profanity flag, stands at index 2.
		assertEquals("[0,null,true]", call("Profanity_checkProfanity", "what an idiot").toString());
		assertEquals("[0,null,false]", call("Profanity_checkProfanity", "what a game").toString());
	}

	@Test
	public void leaderboardsRankScoresKeepTheBetterOneAndDeleteIt() throws Exception {
		JSONObject highScore = new JSONObject().put("id", "1");
		String first = guest();
		call("GameLeaderboard_updateCurrentUserScoreForLeaderboard", highScore, 10);
		String second = guest();
		call("GameLeaderboard_updateCurrentUserScoreForLeaderboard", highScore, 30);
		String me = guest();
		call("GameLeaderboard_updateCurrentUserScoreForLeaderboard", highScore, 20);
		// Scores are 10, 30 and 20 for first, second and me; my update to 5 answers 20, so the
		// higher score is kept.
		assertEquals(20, call("GameLeaderboard_updateCurrentUserScoreForLeaderboard", highScore, 5).getJSONObject(2).getInt("value"));

		JSONArray boards = call("GameLeaderboard_getAllLeaderboards").getJSONArray(2);
		assertEquals("High Score", boards.getJSONObject(0).getString("title"));
		assertEquals(2, boards.length());
		// the page of one at index 1 is the second best, mine
		JSONArray top = call("GameLeaderboard_getScoresForLeaderboard", highScore, 1, 1).getJSONArray(2);
		assertEquals(1, top.length());
		assertEquals(me, top.getJSONObject(0).getString("userId"));
		// Ranked high to low, 30 (second), 20 (me), 10 (first): index 1 is my score, ranked 2.
		assertEquals(2, top.getJSONObject(0).getInt("rank"));
		call("People_sendFriendInviteToUserIfPossible", first);
		JSONArray friends = call("GameLeaderboard_getFriendsScoresForLeaderboard", highScore, 10, 0).getJSONArray(2);
		// After me invites first, friends' scores hold me and first, 20 before 10; second, not a
		// friend, is left out.
		assertEquals(me + " " + first, friends.getJSONObject(0).getString("userId") + " " + friends.getJSONObject(1).getString("userId"));
		assertEquals(2, friends.length());
		assertEquals(30, call("GameLeaderboard_getScoreForLeaderboard", highScore, user(second)).getJSONObject(2).getInt("value"));

		assertSuccess(call("GameLeaderboard_deleteCurrentUserScoreForLeaderboard", highScore));
		JSONArray gone = call("GameLeaderboard_getScoreForLeaderboard", highScore, user(me));
		// A deleted score answers failure, status 1, with the error code 404.
		assertEquals(1, gone.getInt(0));
		assertEquals(404, gone.getJSONObject(1).getInt("code"));
	}

	@Test
	public void gamesListsAPageOfGamesAndTheCurrentGame() throws Exception {
		guest();

		JSONArray page = call("Game_getGames", 1, 1);
		assertEquals(1, page.getJSONArray(2).length());
		assertEquals("Dungeon Friends", page.getJSONArray(2).getJSONObject(0).getString("name"));
		// A page of one at offset 1 gives the second game, which is not installed on the device.
		assertEquals(false, page.getJSONArray(2).getJSONObject(0).getBoolean("installed"));
		JSONObject current = call("Game_getCurrentGame").getJSONObject(2);
		// The current game is this app, matched by its package name and reported as installed.
		assertEquals(activity.getPackageName(), current.getString("package_name"));
		assertEquals(true, current.getBoolean("installed"));
	}

	@Test
	public void cpiOfferIsTrackedThenOpensTheProductInTheMarket() throws Exception {
		guest();

		JSONObject product = call("CPIProduct_getProducts").getJSONArray(2).getJSONObject(0);
		assertSuccess(call("CPIProduct_acceptOffer", product));
		// Accepting the offer starts an activity from the application that views the product's
		// details_url.
		Intent market = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(product.getString("details_url"), market.getDataString());
	}

	@Test
	public void rewardsGiveTheUsersCodesRedeemAnotherAndShareOne() throws Exception {
		String inviter = guest();
		String me = guest();

		JSONObject campaign = call("RewardCampaign_getActiveCampaigns").getJSONArray(2).getJSONObject(0);
		// The first code of the first active campaign belongs to me, the logged-in user.
		String myCode = campaign.getJSONArray("codes").getJSONObject(0).getString("code");
		// The code "INV" followed by an inviter's id redeems that user's invite; the reply gives
		// the inviter at index 2 and 1 at index 3.
		JSONArray redeemed = call("Reward_redeemRewardCode", "INV" + inviter);
		assertSuccess(redeemed);
		assertEquals(inviter, redeemed.getJSONObject(2).getString("id"));
		assertEquals(1, redeemed.getInt(3));
		// Users are in registration order, so index 1 is me, who now has the inviter as a friend.
		assertEquals(new JSONArray().put(inviter).toString(), PlatformServer.users().get(1).getJSONArray("friends").toString());

		// Sent straight through handleMessages with empty parameters and no callback, so no reply
		// is awaited; the started activity shows the result.
		JsApiTunnelHandlers.handleMessages(page, activity, new JSONArray().put(new JSONObject().put("interface", "SocialService")
				.put("method", "openOSViralChannel").put("parameterValues", "[]")).toString());
		StandInRule.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// The started intent carries the share intent in EXTRA_INTENT, and that inner intent's
		// text holds my code.
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(myCode));
		assertTrue(myCode.endsWith(me));
	}

	@Test
	public void withoutASessionDataRoutesAnswerInvalidSession() throws Exception {
		// No guest() runs in this test, so no session exists; each route, whatever its interface,
		// must answer the same way.
		for (JSONArray reply : new JSONArray[] { call("People_getFriendsForUser", user("1001"), 10, 0),
				call("Appdata_updateEntries", new JSONArray().put("level"), new JSONArray().put("7")),
				call("GameLeaderboard_updateCurrentUserScoreForLeaderboard", new JSONObject().put("id", "1"), 10) }) {
			assertEquals(1, reply.getInt(0));
			// 30001 is the error code each of these routes answers without a session.
			assertEquals(reply.toString(), 30001, reply.getJSONObject(1).getInt("code"));
		}
	}
}
