package com.ralnevan.ww.android.bank.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanResource;

/**
 * One cell of the bank's grid: the ralnevan_bank_button layout, whose price and coin value the
 * bank screen fills in.
 */
final class BankItemView extends LinearLayout {
    final TextView priceText;
    final TextView valueText;

    BankItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(RalnevanResource.getLayoutId("ralnevan_bank_button"), this, true);
        this.priceText = (TextView) findViewById(RalnevanResource.getViewId("priceText"));
        this.valueText = (TextView) findViewById(RalnevanResource.getViewId("valueText"));
    }
}
