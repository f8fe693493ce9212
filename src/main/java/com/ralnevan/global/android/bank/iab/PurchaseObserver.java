package com.ralnevan.global.android.bank.iab;

public interface PurchaseObserver {
	// left empty intentionally
}
