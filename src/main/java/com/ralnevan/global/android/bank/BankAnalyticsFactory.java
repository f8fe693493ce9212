package com.ralnevan.global.android.bank;

/**
 * Creates analytics managers for bank operations.
 */
public interface BankAnalyticsFactory {
	/**
	 * Method for getting a custom instance of AnalyticsManager.
	 */
	public IBankAnalyticsManager getAnalyticsManager(boolean isSandbox, boolean isOfflineMode);

	/**
	 * Returns a custom instance of BankAnalyticsManager.
	 */
	public IBankAnalyticsManager getAnalyticsManager(String key, boolean isSandbox);
}
