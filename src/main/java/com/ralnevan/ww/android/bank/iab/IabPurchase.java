package com.ralnevan.ww.android.bank.iab;

import org.json.JSONException;

/**
 * A purchase rebuilt from a stored receipt (signed purchase JSON and signature), so that it can be
 * consumed once the bank has credited it.
 */
public class IabPurchase extends Purchase {
    public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        super(itemType, jsonPurchaseInfo, signature);
    }
}
