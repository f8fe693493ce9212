package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;

import java.util.ArrayList;

/*
 * This class is a convenience wrapper on the creditItems to make them accessible for both purchasing
 * and consuming.
 */
public class CreditInventory implements ICreditInventory {

	private static final long serialVersionUID = 1L;

	@Override
	public void getItems(IBankAnalyticsManager analytics, final ICreditPurchaseCoordinator.ItemsCallback onComplete) {
        BankCreditItem.getItems(analytics, new BankCreditItem.GetItemsCallback() {
        	
        	@Override
        	public final void onSuccess(ArrayList<BankCreditItem> items) {
        		onComplete.onItemsLoaded(items);
        	}
        	
        	@Override
        	public final void onError(Error e) {
        		onComplete.onError(e);
        	}
        });
	}

}
