/*
 * Drives NaviBox's bank jobs through the page's script. start() logs in a new guest and waits for
 * the game page, script() calls jsInterface methods on a separate thread, and started() builds
 * whatever activity NaviBox launched, since Robolectric does not start it. Dialogs are found
 * through ShadowDialog, while balances and transaction states are read back from PlatformServer
 * and Debit, so each test checks both what the user sees and what the platform recorded.
 * InAppBillingService.setSelling decides whether the store's checkout is paid, and it is switched
 * off after each test.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.billing.iab.service.InAppBillingService;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Launcher;
import standin.PlatformServer;

/** The app's bank jobs, run through NaviBox and its page's script, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launcher.DeviceContextImpl.class, Launcher.DeviceMediaPlayer.class})
public class NaviBoxBankTest {

	@Rule
	public final StandInRule standIns = new StandInRule();

	// The page callback NaviBox loads after a coin use. Tests replace ID with the transaction id
	// and compare the result with the WebView's last loaded URL.
	private static final String CALLBACK = "javascript:RalnevanHandler.getInstance().useCoinCallback('ID');";

	private NaviBox box;
	private WebView web;

	@After
	public void storeAnswersUnpaid() {
		// Selling is static state on InAppBillingService, so it is cleared here to keep a later
		// test's purchase unpaid.
		InAppBillingService.setSelling(false);
	}

	@Test
	public void bankDialogShowsTheBalanceAndCoinPacksAndAnUnpaidPurchaseIsCancelled() throws Exception {
		Activity bank = openBank();

		assertEquals("100", ((TextView) view(bank, "balanceAmtLabel")).getText().toString());
		// Each pack reads as its texts joined by spaces, for example "550 $4.99"; packs() keeps
		// only cells that have text.
		assertEquals(List.of("100 $0.99", "550 $4.99", "1200 $9.99"),
				packs(bank).stream().map(NaviBoxBankTest::texts).collect(Collectors.toList()));
		buy(bank, "550");

		// With selling off, the purchase ends in the cancelled notice, and the platform balance
		// stays at 100.
		StandInRule.until(() -> alert() != null && "Your purchase was cancelled.".equals(shadowOf(alert()).getMessage().toString()));
		assertEquals(100, balance());
	}

	@Test
	public void coinPackSoldByTheStoreIsCreditedOnThePlatform() throws Exception {
		Activity bank = openBank();
		// Selling is switched on after the bank has opened but before the purchase, so the store
		// answers paid.
		InAppBillingService.setSelling(true);

		buy(bank, "550");
		checkout(bank);

		// Both the platform and the bank's label must reach 100 + 550 = 650.
		StandInRule.until(() -> balance() == 650 && "650".equals(((TextView) view(bank, "balanceAmtLabel")).getText().toString()));
	}

	@Test
	public void balanceButtonIsShownHiddenAndUpdatedByThePage() throws Exception {
		start();
		script("showBalanceBtn");
		ViewGroup screen = box.findViewById(R.id.navi_relative);
		// The balance button is the last child added to navi_relative.
		TextView button = (TextView) screen.getChildAt(screen.getChildCount() - 1);
		StandInRule.until(() -> "100".equals(button.getText().toString()));
		assertEquals(View.VISIBLE, button.getVisibility());
		script("hideBalanceBtn");
		assertEquals(View.INVISIBLE, button.getVisibility());

		// Using coins on item 1001 takes the balance from 100 to 90, which updateBalanceBtn then
		// has to show.
		useCoin(shop(Prefs.getPrefs().getUid(), "1001"), true);
		script("updateBalanceBtn");
		StandInRule.until(() -> "90".equals(button.getText().toString()));
	}

	@Test
	public void usingCoinsAuthorizesTheGamesTransactionAndCallsThePageBack() throws Exception {
		start();
		String id = shop(Prefs.getPrefs().getUid(), "1002");

		script("startUseCoin", id);
		Activity screen = started();
		StandInRule.until(() -> alert() != null);
		// the user leaves the app and comes back to the confirm dialog
		new Instrumentation().callActivityOnPause(screen);
		new Instrumentation().callActivityOnResume(screen);
		confirm(screen, true);

		StandInRule.until(() -> shadowOf(web).getLastLoadedUrl().equals(CALLBACK.replace("ID", id)));
		// The balance falls from 100 to 50 once the transaction for item 1002 is authorized.
		assertEquals(50, balance());
		assertEquals(Transaction.TransactionState.STATE_AUTHORIZED, transaction(id).getState());
	}

	@Test
	public void cancelledUseOfCoinsCancelsTheTransactionAndCallsThePageBack() throws Exception {
		start();
		String id = shop(Prefs.getPrefs().getUid(), "1003");

		useCoin(id, false);

		StandInRule.until(() -> shadowOf(web).getLastLoadedUrl().equals(CALLBACK.replace("ID", id)));
		// A declined confirm leaves the balance at 100 and the transaction canceled, and the page
		// still gets its callback.
		assertEquals(100, balance());
		assertEquals(Transaction.TransactionState.STATE_CANCELED, transaction(id).getState());
	}

	@Test
	public void itemPurchaseTakesThePriceAndOpensAndClosesTheTransaction() throws Exception {
		start();

		script("getItem", "1002", "2", "50");
		confirm(started(), true);

		// The purchase takes the whole starting balance of 100.
		StandInRule.until(() -> balance() == 0);
		// the app opens the authorized transaction, then closes it
		for (long end = System.currentTimeMillis() + 30000;
				transaction("1").getState() != Transaction.TransactionState.STATE_CLOSED; ) {
			assertTrue("not closed", System.currentTimeMillis() < end);
		}
	}

	@Test
	public void itemDearerThanTheBalanceOpensTheBalanceWarningInsteadOfATransaction() throws Exception {
		start();

		script("getItem", "1003", "2", "100");
		View screen = started().getWindow().getDecorView();

		// The warning page may sit in the started screen or in a dialog over it, and find() looks
		// in the screen first, then in dialogs from newest to oldest.
		StandInRule.until(() -> find(screen) != null && String.valueOf(find(screen).getUrl()).endsWith("/BalanceWarning.html"));
		assertEquals(100, balance());
	}

	@Test
	public void purchaseThatAnSdkPageContinuedLeavesNoProgressOverTheNextLogin() throws Exception {
		start();
		String id = shop(Prefs.getPrefs().getUid(), "1001");
		ViewGroup screen = box.findViewById(R.id.navi_relative);
		// The last child of navi_relative is the community button, and clicking it opens the SDK's
		// pages.
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		WebView community = NaviBoxTest.pages(box);
		// The SDK page continues the transaction and the user confirms. The page's callback URL
		// must then carry the transaction JSON with state authorized.
		NaviBoxTest.bridge(community, "BankDebit", "continueTransaction", new JSONArray().put(new JSONObject().put("id", id)).put("t5"));
		StandInRule.until(() -> alert() != null && alert().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandInRule.until(() -> shadowOf(community).getLastLoadedUrl().contains("[0, null, {\"id\":\"" + id + "\""));
		assertTrue(shadowOf(community).getLastLoadedUrl().contains("\"state\":\"authorized\""));

		NaviBoxTest.bridge(community, "SocialService", "executeLogout", new JSONArray().put("1"));
		NaviBoxTest.bridge(community, "JSUIWindow", "dismissWindow", new JSONArray());
		NaviBoxTest.login(box);

		String uid = PlatformServer.users().get(1).getString("id");
		StandInRule.until(() -> shadowOf(web).getLastLoadedUrl().contains("top?uid=" + uid));
		// After the logout and a new guest login, no ProgressDialog left over from the earlier
		// purchase may still be showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
	}

	/** The game's shop page of the item for the user: the game's server made a transaction, whose id the page holds. */
	public static String shop(String uid, String item) throws Exception {
		String page = new String(new URL("http://game.example/index.php/shop?uid=" + uid + "&item=" + item)
				.openStream().readAllBytes(), StandardCharsets.UTF_8);
		// The greedy leading .* makes the regex keep the word after the last "transaction " on the
		// page. If the phrase is missing, replaceAll returns the whole page unchanged.
		return page.replaceAll("(?s).*transaction (\\w+).*", "$1");
	}

	/** The page's script hands the transaction to startUseCoin, and the user answers its confirm dialog. */
	private void useCoin(String id, boolean purchase) throws Exception {
		script("startUseCoin", id);
		confirm(started(), purchase);
	}

	private static void confirm(Activity transactionScreen, boolean purchase) throws Exception {
		// The test waits for an alert whose positive button is visible before answering, then
		// picks the positive or negative button from purchase.
		StandInRule.until(() -> alert() != null && alert().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
		alert().getButton(purchase ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waiting for the screen to finish keeps the caller's next checks from running before the
		// answer has been handled.
		StandInRule.until(transactionScreen::isFinishing);
	}

	private static Transaction transaction(String id) throws Exception {
		AtomicReference<Transaction> got = new AtomicReference<>();
		// Debit answers through a callback, and the AtomicReference carries the transaction out of
		// it to the polling loop.
		Debit.getTransaction(id, (status, error, transaction) -> got.set(transaction));
		StandInRule.until(() -> got.get() != null);
		return got.get();
	}

	/** The bank that the page's script opens, with the store's billing service that the device has. */
	private Activity openBank() throws Exception {
		start();
		bindStore();
		script("startBankDialog");
		Activity bank = started();
		// The bank shows three packs once loaded, and waiting for them keeps buy() from searching
		// an empty grid.
		StandInRule.until(() -> packs(bank).size() == 3);
		return bank;
	}

	/** The store's billing service, which the device has installed: binding to it connects. */
	public static void bindStore() {
		InAppBillingService service = Robolectric.buildService(InAppBillingService.class).create().get();
		// Robolectric routes bindService for this component to the service's binder, so the bank's
		// bind connects in the test.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), InAppBillingService.class),
				service.onBind(new Intent(InAppBillingService.BIND_ACTION)));
	}

	/** The user taps the coin pack in the bank and confirms. */
	public static void buy(Activity bank, String coins) throws Exception {
		for (View pack : packs(bank)) {
			// The match is on the coin count plus a space, so "100" matches "100 $0.99" but
			// neither "1200 $9.99" nor a longer count.
			if (texts(pack).startsWith(coins + " ")) {
				pack.performClick();
			}
		}
		StandInRule.until(() -> alert() != null && "Confirm Purchase".equals(shadowOf(alert()).getTitle().toString()));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The store's checkout screen, started for the bank's result, hands the store's answer back. */
	public static void checkout(Activity bank) throws Exception {
		Intent[] checkout = new Intent[1];
		// The started intent is captured through a one-element array, because a lambda can only
		// capture effectively final locals.
		StandInRule.until(() -> (checkout[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		Activity store = Robolectric.buildActivity(InAppBillingService.Checkout.class, checkout[0]).setup().get();
		// The store's result code and intent are delivered to the bank's onActivityResult under
		// request code 10001, as the device would deliver them.
		shadowOf(bank).callOnActivityResult(10001, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
	}

	/** The coin packs in the rows of the bank's grid. */
	private static List<View> packs(Activity bank) {
		List<View> packs = new ArrayList<>();
		ViewGroup rows = (ViewGroup) view(bank, "moneyItems");
		// The grid is read two levels deep, rows and then cells. Cells with no text are skipped,
		// so a short row adds no blank packs.
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (!texts(row.getChildAt(j)).isEmpty()) {
					packs.add(row.getChildAt(j));
				}
			}
		}
		return packs;
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			// A space is added only between non-empty texts, so the children "550", "" and "$4.99"
			// give "550 $4.99".
			all.append(all.length() > 0 && !text.isEmpty() ? " " : "").append(text);
		}
		return all.toString();
	}

	/** The view of that id name in the activity's newest dialog that holds it. */
	private static View view(Activity activity, String name) {
		int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Dialogs are searched from newest to oldest, so a later dialog with the same id wins; the
		// method returns null when none holds the id.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).findViewById(id) != null) {
				return dialogs.get(i).findViewById(id);
			}
		}
		return null;
	}

	/** The first user's coins on the platform. */
	public static int balance() {
		try {
			// Index 0 is the guest registered by the first login; a later login adds users after
			// it.
			return PlatformServer.users().get(0).getInt("balance");
		} catch (JSONException e) {
			// The checked exception becomes a test failure, so callers need not declare it.
			throw new AssertionError(e);
		}
	}

	/** NaviBox from the launcher, a new guest through the SDK's login pages, then the game's top page. */
	private void start() throws Exception {
		NaviBoxTest.resetPrefs();
		// Every media source reports a duration of 60000 ms and no preparation delay, so the
		// game's music can play under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		box = Robolectric.buildActivity(NaviBox.class).setup().get();
		web = box.findViewById(R.id.web_box);
		NaviBoxTest.login(box);
		// The first URL loaded into the game WebView marks the end of the login and the start of
		// the game.
		StandInRule.until(() -> shadowOf(web).getLastLoadedUrl() != null);
	}

	/** The activity that NaviBox started, as the device starts it. */
	private Activity started() throws Exception {
		Intent[] started = new Intent[1];
		StandInRule.until(() -> (started[0] = shadowOf(box).getNextStartedActivity()) != null);
		// The intent's class name is turned back into an activity class and built with that same
		// intent, so the activity sees its extras.
		return Robolectric.buildActivity(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class),
				started[0]).setup().get();
	}

	/** The page's script calls a method of jsInterface, on the WebView's bridge thread. */
	private void script(String method, String... args) throws Exception {
		Object iface = shadowOf(web).getJavascriptInterface("jsInterface");
		Class<?>[] types = new Class<?>[args.length];
		// Each parameter type is String, matching the jsInterface methods, which take only
		// strings.
		Arrays.fill(types, String.class);
		// The call runs off the main thread, as it does from a real WebView, so NaviBox's method
		// has to post any UI work to the main thread.
		Thread bridge = new Thread(() -> {
			try {
				iface.getClass().getMethod(method, types).invoke(iface, (Object[]) args);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		bridge.start();
		StandInRule.until(() -> !bridge.isAlive());
		StandInRule.until(() -> true);
	}

	/** The WebView in the view, else in the newest dialog that holds one. */
	private static WebView find(View view) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		WebView found = search(view);
		// The view is searched first, then dialogs from newest to oldest, stopping at the first
		// WebView found.
		for (int i = dialogs.size() - 1; found == null && i >= 0; i--) {
			found = search(dialogs.get(i).getWindow().getDecorView());
		}
		return found;
	}

	private static WebView search(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = search(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static AlertDialog alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a showing AlertDialog counts. A dismissed or non-alert latest dialog gives null,
		// which the wait conditions read as not there yet.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

}
