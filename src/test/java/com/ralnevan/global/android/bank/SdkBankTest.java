package com.ralnevan.global.android.bank;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.billing.iab.service.InAppBillingService;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.ww.a1683.WorldOfMonster_Android.NaviBoxBankTest;
import com.ralnevan.ww.a1683.WorldOfMonster_Android.StandInRule;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import standin.Launcher;
import standin.PlatformServer;
import standin.StandIns;

/** The SDK's bank as the app and its pages call it, against the platform and store stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.DeviceContextImpl.class)
public class SdkBankTest {

	@Rule
	public final StandInRule standIns = new StandInRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void storeAnswersUnpaid() {
		// The store stub's selling flag is static, so it is set back to not selling or the next
		// test would start with a store that sells.
		InAppBillingService.setSelling(false);
	}

	@Test
	public void purchaseLeftUncreditedByANetworkFailureIsCreditedWhenTheRetryAlarmFires() throws Exception {
		// openBank registers a guest and binds the store before the purchase is made.
		Activity bank = openBank();
		InAppBillingService.setSelling(true);
		NaviBoxBankTest.buy(bank, "100");
		// the store sold it, but the platform can't be reached to credit it
		StandIns.stop();
		try {
			NaviBoxBankTest.checkout(bank);
			// The failure shows only in the PurchaseProcessor log, so the test waits for that
			// message before checking what was stored.
			StandInRule.await(() -> ShadowLog.getLogsForTag("PurchaseProcessor").stream()
					.anyMatch(log -> log.msg.startsWith("credit createTransaction resulted in error")));
		} finally {
			StandIns.start();
		}
		FailedTransactionManager stored = new FailedTransactionManager(app);
		// Exactly one failed transaction was saved for retry.
		assertEquals(1, stored.loadFailedTransactionList().size());

		// the retry alarm goes off, and the device starts the service that its receiver names
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		// Sends the PendingIntent of the next scheduled alarm, as the device would when the alarm
		// fires.
		alarms.getNextScheduledAlarm().operation.send();
		Intent[] retry = new Intent[1];
		StandInRule.await(() -> (retry[0] = shadowOf(app).getNextStartedService()) != null);
		// Robolectric records a started service without running it, so the test builds
		// RetryTransactionService from that intent and starts it with flags 0 and start id 1.
		Robolectric.buildService(RetryTransactionService.class, retry[0]).create().startCommand(0, 1);

		// The balance reaching 200 and the stored list emptying together show that the retry
		// credited the purchase and then removed it.
		StandInRule.await(() -> NaviBoxBankTest.balance() == 200 && stored.loadFailedTransactionList().isEmpty());
	}

	@Test
	public void storedReceiptThatThePlatformCallsAnInvalidPaymentIsDropped() throws Exception {
		startApp();
		FailedTransactionManager stored = new FailedTransactionManager(app);
		// A purchase in the store's JSON shape, with a signature the store never made, so the
		// platform will refuse it.
		String purchase = new JSONObject().put("orderId", "forged").put("packageName", app.getPackageName())
				.put("productId", "coins_1200").put("purchaseTime", 1).put("purchaseState", 0).toString();
		stored.storeFailedTransaction(purchase, "not the store's signature",
				DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(true, true));

		// Started without an intent: the service retries whatever FailedTransactionManager has
		// stored.
		Robolectric.buildService(RetryTransactionService.class).create().startCommand(0, 1);

		StandInRule.await(() -> stored.loadFailedTransactionList().isEmpty());
		// The refused receipt is removed, and the balance stays at the 100 the guest starts with.
		assertEquals(100, NaviBoxBankTest.balance());
	}

	@Test
	public void pendingTransactionsAreTheUnfinishedOnes() throws Exception {
		startApp();
		String uid = PlatformServer.users().get(0).getString("id");
		String first = NaviBoxBankTest.shop(uid, "1001");
		String second = NaviBoxBankTest.shop(uid, "1002");
		AtomicReference<SimpleAPIStatus> cancelled = new AtomicReference<>();
		// The cast picks the cancel overload that takes this callback type.
		Debit.cancelTransaction(first, (Debit.ICancelTransactionCallback) (status, error, transaction) -> cancelled.set(status));
		StandInRule.await(() -> cancelled.get() != null);

		AtomicReference<List<String>> pending = new AtomicReference<>();
		Debit.getPendingTransactions((Debit.IGetPendingTransactionsCallback) (status, error, ids) -> pending.set(ids));
		StandInRule.await(() -> pending.get() != null);
		// Of the two transactions made, the cancelled first is no longer pending, leaving only the
		// second.
		assertEquals(List.of(second), pending.get());
	}

	@Test
	public void transactionWhoseCancelFailedIsNotOpened() throws Exception {
		startApp();
		List<Integer> errors = new ArrayList<>();
		// Records 0 for each success and the error code for each failure, so the list shows both
		// outcomes in order.
		Debit.OnProcessTransactionComplete collect = new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Transaction transaction) {
				errors.add(0);
			}

			public void onError(Error error) {
				errors.add(error.getCode());
			}
		};
		// the platform knows no such transaction
		Debit.cancelTransaction("99", collect);
		StandInRule.await(() -> errors.size() == 1);

		Debit.openTransaction("99", collect);
		StandInRule.await(() -> errors.size() == 2);
		// The cancel fails with the platform's 404, and opening the same id afterwards fails with
		// BANK_ERROR_DEAD_TRANSACTION instead of reaching the platform's answer.
		assertEquals(List.of(404, ErrorMap.BANK_ERROR_DEAD_TRANSACTION.getCode()), errors);
	}

	/** The SDK as NaviBox starts it, with a new guest logged in. */
	private Activity startApp() throws Exception {
		Activity activity = standIns.startApp();
		AtomicReference<SimpleAPIStatus> registered = new AtomicReference<>();
		Ralnevan.__private.registerGuestUser((status, error) -> registered.set(status));
		// Waits for registration to finish but does not check its status.
		StandInRule.await(() -> registered.get() != null);
		return activity;
	}

	/** The bank that the app opens, with the store's billing service that the device has. */
	private Activity openBank() throws Exception {
		Activity activity = startApp();
		// The store's billing service must be bound before the bank opens so the bank can sell
		// through it.
		NaviBoxBankTest.bindStore();
		Service.openBankDialog(activity, (Service.IOpenBankDialogCallback) (status, error) -> { });
		Intent[] started = new Intent[1];
		// Opening the bank dialog starts an activity; its intent is captured so the bank activity
		// can be built from it.
		StandInRule.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(USBankActivity.class, started[0]).setup().get();
	}
}
