/*
 * Contract for the SDK's dialogs: message dialogs, a purchase confirmation and a progress dialog.
 * DefaultDialogFactory implements it, and DialogFactoryProvider.getDialogFactory() hands out an
 * instance of it.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ralnevan.global.android.logging.RalnevanAlertDialog;
import com.ralnevan.global.android.logging.RalnevanProgressDialog;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;

public interface DialogFactory {

    /**
     * Show methods display the dialog themselves and return nothing.
     */
    void showTwoButtonDialog(final Context ctx,
            final String title,
            final String message,
            final String button1_text,
            final String button2_text,
            final DialogInterface.OnClickListener button1_listener,
            final DialogInterface.OnClickListener button2_listener);

    /**
     * In DefaultDialogFactory the returned dialog is fully configured but not yet shown.
     */
    RalnevanAlertDialog createTwoButtonDialog(
            final Context ctx,
            final String title,
            final String message,
            final String button1_text,
            final String button2_text,
            final DialogInterface.OnClickListener button1_listener,
            final DialogInterface.OnClickListener button2_listener);

    void showOneButtonDialog(final Context ctx,
            final String title,
            final String message,
            final String button1_text,
            final DialogInterface.OnClickListener button1_listener);

    /**
     * In DefaultDialogFactory the shown cost is item quantity times the data's price, and the two
     * listeners belong to the purchase and cancel buttons.
     */
    public RalnevanAlertDialog createPurchaseDialog(final Activity ctx, final BillingItem item,
                                                  final ItemData data, final int balance,
                                                  final DialogInterface.OnClickListener button1_listener,
                                                  final DialogInterface.OnClickListener button2_listener);

    /**
     * Shows the dialog and returns it so the caller can dismiss it later.
     */
    RalnevanProgressDialog showProgressDialog(final Activity ctx);
}
