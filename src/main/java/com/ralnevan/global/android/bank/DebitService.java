/*
 * Declares the debit backend contract. It covers starting a purchase or processing a transaction
 * behind a dialog, listing pending transaction ids, and fetching, cancelling, opening or closing
 * one transaction. Every method returns void and reports its outcome through a Debit callback
 * type.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;

public interface DebitService {

	/**
	 * Supplies the balance through a callback instead of a return value.
	 */
	public interface BalanceProvider{
		public void getBalance(Debit.__private.IGetBalanceCallback getBalanceCallback);
	}

	public void purchaseItem(Activity activity, BillingItem item, String eventId, Debit.OnProcessTransactionWithDialogComplete callback);
	public void processTransactionWithDialog(Activity activity, String transactionId, Debit.OnProcessTransactionWithDialogComplete callback);
	public void getPendingTransactions(Debit.OnGetTransactionIdsComplete callback);
	public void cancelTransaction(final String transactionId, final Debit.OnProcessTransactionComplete callback);
	public void openTransaction(final String id, final Debit.OnProcessTransactionComplete callback);
	public void closeTransaction(final String id, final Debit.OnProcessTransactionComplete callback);
	
	public void getTransaction(final String id, final Debit.OnProcessTransactionComplete callback);
}
