/*
 * Turns every balance-details result into a BalanceUpdate post on the shared NotificationCenter.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.notification.SocialServiceNotifications;

final class BalanceUpdateNotifier implements Balance.IGetCurrentBalanceDetailsCallback {
	
	@Override
	public void onBalanceDetails(SimpleAPIStatus status, Error error,
			int width, String currencySingular, String currencyIconUrl, String dataUrl) {
		// Posts for error results too, since status, error, width and image are never checked.
		NotificationCenter.__private.getInstance().postNotification(new SocialServiceNotifications.BalanceUpdate());
	}
}
