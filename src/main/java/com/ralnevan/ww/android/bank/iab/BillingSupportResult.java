package com.ralnevan.ww.android.bank.iab;

/**
 * Whether the store's billing can be used, as the purchase coordinator reports it to the bank
 * screen. Code 0 is success; 3 means the store's billing is unavailable on this device.
 */
public interface BillingSupportResult {
    boolean isSuccess();

    int getResponseCode();
}
