/*
 * Shows the player's coin balance as a button and opens the bank when it is clicked. update
 * fetches the balance through Balance and writes the amount, or "-" on an error, by posting to the
 * view's thread. The bank's dismiss callback calls update again, so the shown amount follows
 * purchases made in the bank. initialize sets the size and does the first fetch.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.DefaultBankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.ServiceImpl;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

/**
 * The balance button: a coin and the balance on a rounded background. A click opens the bank, and
 * the balance is fetched again when the bank closes.
 */
public final class USBalanceButton extends BalanceButton {
    private static final String TAG = "USBalanceButton";

    public USBalanceButton(final Activity activity) {
        super(activity);
        setBackgroundResource(RalnevanResource.getDrawableId("ralnevan_blue_rounded_corner"));
        setCompoundDrawablesWithIntrinsicBounds(RalnevanResource.getDrawableId("ralnevan_coin_white"), 0, 0, 0);
        setTextColor(Color.WHITE);
        // Placeholder until the first fetch finishes, which is also what a failed fetch shows.
        setText("-");
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh analytics manager is made for each click; it records the click and is
                // then handed to the bank.
                IBankAnalyticsManager analytics = DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(true, false);
                analytics.reportBankBalanceButtonClick();
                ServiceImpl.ServiceImplPrivate.showBank(activity, analytics, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
                    @Override
                    public void onDismiss() {
                        // Refetches after the bank closes, since a purchase there changes the
                        // balance.
                        update();
                    }

                    @Override
                    public void onError(Error error) {
                        // Only logged; the button keeps the amount it already shows.
                        Logger.error(TAG, "Could not open the bank", error);
                    }
                });
            }
        });
    }

    /**
     * Sizes the button to width by height pixels, with the text half as high, and shows the
     * balance.
     */
    public void initialize(int width, int height) {
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // The text height is half the button height in pixels, so a height of 80 gives 40 px text.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 2f);
        update();
    }

    /** Shows the fetched balance, or "-" when it cannot be fetched. */
    @Override
    public void update() {
        // The callback may come from a thread other than the UI thread, which is why both paths go
        // through show.
        Balance.getBalance(new Balance.BalanceCallback() {
            @Override
            public void onBalance(final int amount, String currency, String icon) {
                show(String.valueOf(amount));
            }

            @Override
            public void onError(Error error) {
                Logger.warn(TAG, "Could not fetch the balance", error);
                show("-");
            }
        });
    }

    private void show(final String text) {
        // post runs setText on the view's UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                setText(text);
            }
        });
    }
}
