package com.ralnevan.ww.android.bank.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the user owns and has not consumed, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /** The owned purchase of the SKU, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
