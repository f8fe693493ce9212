package com.ralnevan.global.android.bank.iab;

import com.ralnevan.annotations.proguard.PrivateAPI;

@PrivateAPI
public class Consts {
    public static final boolean DEBUG = true;

    public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;
		
		// Converts from an ordinal value to the PurchaseState; out-of-range values map to CANCELED
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
