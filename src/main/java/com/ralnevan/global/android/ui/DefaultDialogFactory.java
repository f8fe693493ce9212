/*
 * Builds and shows the SDK's modal dialogs: two-button and one-button message dialogs, a purchase
 * confirmation and a please-wait progress dialog. Every dialog is made non-cancelable and uses the
 * same static search-key listener, so neither the back key nor the search key takes it off screen.
 * The purchase dialog fills localized string templates. It then hands off to whichever factory
 * DialogFactoryProvider currently returns, so a replacement factory still decides how that dialog
 * is built.
 */
package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.global.android.DialogFactoryProvider;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.logging.RalnevanAlertDialog;
import com.ralnevan.global.android.logging.RalnevanProgressDialog;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.ItemData;

public final class DefaultDialogFactory implements DialogFactory {

    /**
     * Shared by every dialog this class builds; it holds no state, so one static instance serves
     * all of them.
     */
    private static final DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener() {
        /**
         * This method prevents users from pressing search while the
         * dialog is on screen.
         */
        @Override
        public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Returning true consumes the search key; any other key returns false and gets the
            // dialog's normal handling.
            return keyCode == KeyEvent.KEYCODE_SEARCH;
        }
    };

    /**
     * Displays a two button dialog.
     * <p/>
     * The system will ignore user presses of the search button when the
     * dialog is on screen.
     */
    @Override
    public final void showTwoButtonDialog(
            final Context ctx,
            final String title,
            final String message,
            final String button1_text,
            final String button2_text,
            final DialogInterface.OnClickListener button1_listener,
            final DialogInterface.OnClickListener button2_listener) {
        // Delegates to createTwoButtonDialog so both paths configure the dialog the same way; only
        // the show call is added here.
        RalnevanAlertDialog d = createTwoButtonDialog(ctx, title, message, button1_text, button2_text, button1_listener, button2_listener);
        d.show();
    }


    @Override
    public final RalnevanAlertDialog createTwoButtonDialog(
            final Context ctx,
            final String title,
            final String message,
            final String button1_text,
            final String button2_text,
            final DialogInterface.OnClickListener button1_listener,
            final DialogInterface.OnClickListener button2_listener) {
        // Built but not shown here; the caller owns showing it, as showTwoButtonDialog does.
        final RalnevanAlertDialog dialog = new RalnevanAlertDialog(ctx);

        // A null title leaves the dialog untitled instead of passing null to setTitle.
        if (title != null) {
            dialog.setTitle(title);
        }

        dialog.setMessage(message);
        // Non-cancelable, so the back key or an outside touch does not dismiss it and the user has
        // to pick a button.
        dialog.setCancelable(false);
        dialog.setButton(button1_text, button1_listener);
        dialog.setButton2(button2_text, button2_listener);


        dialog.setOnKeyListener(searchKeyBlocker);

        return dialog;
    }

    /**
     * Shows a one button dialog.
     */
    @Override
    public final void showOneButtonDialog(
            final Context ctx,
            final String title,
            final String message,
            final String button1_text,
            final DialogInterface.OnClickListener button1_listener) {

        // Configured like createTwoButtonDialog but built here directly and shown at once, so no
        // unshown instance is handed back.
        final RalnevanAlertDialog dialog = new RalnevanAlertDialog(ctx);

        if (title != null) {
            dialog.setTitle(title);
        }

        dialog.setMessage(message);
        dialog.setButton(button1_text, button1_listener);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(searchKeyBlocker);
        dialog.show();
    }

    @Override
    public final RalnevanAlertDialog createPurchaseDialog(final Activity ctx, final BillingItem item,
                                                        final ItemData data, final int balance,
                                                        final DialogInterface.OnClickListener button1_listener,
                                                        final DialogInterface.OnClickListener button2_listener) {

        // cost is the total for the whole quantity: quantity 3 at price 50 gives 150, which fills
        // __price__.
        final int price = data.getPrice();
        final int cost = item.getQuantity() * price;

        final String itemTitleFormat = RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_purchase_item_title"));
        final String itemTitle = itemTitleFormat.replace("__item__", data.getName());

        final String itemMessageFormat = RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_purchase_item_message"));
        // __quantity__ becomes the count plus a trailing space only when more than one is bought,
        // so quantity 1 shows just the item name and quantity 3 puts "3 " before it; __balance__
        // gets the balance passed in.
        final String itemMessage = itemMessageFormat.replace("__quantity__", item.getQuantity() > 1 ? String.valueOf(item.getQuantity()) + " " : "").replace("__item__", data.getName()).replace("__price__", String.valueOf(cost)).replace("__balance__", String.valueOf(balance));

        final String purchaseText = RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_purchase"));
        final String cancelText = RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_cancel"));
        // Goes through DialogFactoryProvider instead of this class's own method, so whichever
        // factory is installed there builds the returned, still unshown dialog.
        return DialogFactoryProvider.getDialogFactory().createTwoButtonDialog(ctx, itemTitle, itemMessage, purchaseText, cancelText, button1_listener, button2_listener);
    }

    /**
     * Displays a progress dialog as Please Wait "On top of a context".
     * <p/>
     * The system will ignore user presses of the search button when the
     * dialog is on screen.
     */
    @Override
    public final RalnevanProgressDialog showProgressDialog(final Activity ctx) {
        final RalnevanProgressDialog dialog = new RalnevanProgressDialog(ctx);
        // The title receives the string resource id, while the message receives the resolved text
        // of that same resource.
        dialog.setTitle(RalnevanResource.getStringId("ralnevan_please_wait"));
        dialog.setMessage(ctx.getString(RalnevanResource.getStringId("ralnevan_please_wait")));
        dialog.setCancelable(false);

        dialog.setOnKeyListener(searchKeyBlocker);

        // Shown before returning; the caller keeps the returned dialog to dismiss it, since the
        // user cannot cancel it.
        dialog.show();

        return dialog;
    }

}
