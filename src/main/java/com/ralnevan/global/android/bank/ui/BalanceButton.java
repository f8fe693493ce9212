package com.ralnevan.global.android.bank.ui;

import android.content.Context;
import android.widget.Button;

/**
 * A button that shows the user's coin balance. The SDK hands one out through
 * Service.getBalanceButton; the app adds it to its own layout.
 */
public abstract class BalanceButton extends Button {
    protected BalanceButton(Context context) {
        super(context);
    }

    /** Fetches the balance again and shows it. */
    public abstract void update();
}
