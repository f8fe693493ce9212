/*
 * Declares the contract for buying credits through the platform billing service. It covers binding
 * and unbinding the service (optionally through a supplied factory), checking support, restarting
 * the helper, purchasing an item and receiving the activity result. Outcomes come back through the
 * nested callback interfaces.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.bank.iab.IInAppBillingServiceFactory;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.ww.android.bank.iab.BillingSupportResult;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Handles purchasing credits.
 */
public interface ICreditPurchaseCoordinator extends Serializable {
    interface BillingSupportedCallback {
        void onResult(BillingSupportResult result);
    }

    interface PurchaseCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * ICreditInventory.getItems uses this callback too, delivering either the loaded list or an
     * Error.
     */
    interface ItemsCallback {
        void onItemsLoaded(ArrayList<BankCreditItem> items);

        void onError(Error error);
    }

    public void bindToBillingService();

    public void bindToBillingService(IInAppBillingServiceFactory factory);

    public void unbindFromBillingService();

    public void checkBillingSupported(BillingSupportedCallback callback);

    public void restartIabHelper();

    public void purchaseItem(Context context, BankCreditItem item, PurchaseCallback callback);

    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
