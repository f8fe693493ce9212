package com.ralnevan.global.android.bank;

import java.io.Serializable;

/**
 * Provides an inventory of credit items.
 */
public interface ICreditInventory extends Serializable {
    /**
     * Results arrive through the callback, as either a list of items or an error.
     */
    void getItems(IBankAnalyticsManager analytics, ICreditPurchaseCoordinator.ItemsCallback callback);
}
