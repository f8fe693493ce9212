/*
 * Shows the credit bank as a full-screen dialog over a host activity. onBuild creates the dialog,
 * reads the inventory, purchase coordinator and analytics manager from the intent (using defaults
 * when an extra is missing), binds billing, registers local broadcast receivers and starts loading
 * items. Loaded items feed relayout, which fills a six-cell grid whose buttons start purchases
 * through createPurchaseListener. The balance label is set by refreshBalance and by
 * BalanceReceiver broadcasts. Any dismissal runs DismissListener, which stops analytics,
 * broadcasts a result tagged with responseId and unbinds billing. findView, relayout and
 * refreshBalance need onBuild to have created the dialog first.
 */
package com.ralnevan.ww.android.bank.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevan.global.android.DialogFactoryProvider;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.CreditInventory;
import com.ralnevan.global.android.bank.CreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.DefaultBankAnalyticsManagerFactory;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ICreditInventory;
import com.ralnevan.global.android.bank.ICreditPurchaseCoordinator;
import com.ralnevan.global.android.bank.iab.IInAppBillingServiceFactory;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.DeviceInfo;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.ui.ActivityShard;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.util.ToastHelper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * State survives between onBuild calls: reopen builds a new dialog but keeps creditItems,
 * errorMessage and responseId, so a list loaded earlier is drawn again until the new load answers.
 */
public final class BankActivityShard extends ActivityShard {
    /**
     * Host activity set at construction; the helper classes in this package reach it through this
     * field for strings and UI-thread posts.
     */
    Activity activity;
    /**
     * Null until the inventory callback delivers a list; while it is null, relayout draws nothing
     * or the error text.
     */
    protected ArrayList<BankCreditItem> creditItems;
    /**
     * Optional; it is called only when non-null, after the result broadcast and the billing
     * unbind.
     */
    BankDismissListener dismissListener;
    /**
     * Created anew by each onBuild; findView, relayout and the dismiss helpers all read it, so
     * they need onBuild to have run.
     */
    protected Dialog dialog;
    private ICreditInventory inventory;
    /**
     * Shown while items load; dismissProgress nulls it, so repeated dismiss calls do nothing.
     */
    private ProgressDialog progressDialog;
    /**
     * Carries the inventory, coordinator, analytics and billing-factory extras that onBuild reads.
     */
    private Intent intent = null;
    /**
     * An empty string means there was no load error; relayout shows the text only when creditItems
     * is null and this is non-empty.
     */
    String errorMessage = "";
    /**
     * Taken from the intent or defaulted in onBuild; it is null before onBuild, and
     * onActivityResult and onCreatedWithoutNetwork call it directly.
     */
    ICreditPurchaseCoordinator purchaseCoordinator = null;
    /**
     * Tags every result broadcast and is what ShardResultReceiver matches, so answers meant for
     * another shard are ignored.
     */
    private String responseId = null;
    /**
     * Set by relayout: 3 in landscape and 2 in portrait; the row count is 6 divided by this,
     * giving 2 or 3 rows.
     */
    private int columns;
    /**
     * Started in onBuild; stopped on dismissal or when the shard is created without network.
     */
    IBankAnalyticsManager analyticsManager = null;
    /**
     * Registered once across onBuild calls, guarded by the null check, and removed in onDestroy.
     */
    private BalanceReceiver balanceReceiver = null;
    /**
     * Replaced on every onBuild and removed in onDestroy.
     */
    private BankActionReceiver bankActionReceiver = null;

    /**
     * Told when the bank closes, after the result broadcast and the billing unbind.
     */
    public interface BankDismissListener {
        void onDismissed();
    }

    /**
     * Does no UI work; the dialog, receivers and billing binding are all made in onBuild.
     */
    public BankActivityShard(Activity activity, Intent intent, BankDismissListener dismissListener) {
        this.intent = intent;
        this.dismissListener = dismissListener;
        this.activity = activity;
        // A fresh random UUID ties this shard's result broadcasts and any pending sign-up upgrade
        // to this instance.
        this.responseId = UUID.randomUUID().toString();
    }

    /**
     * Valid only after onBuild has created the dialog; before that, this.dialog is
     * null.
     */
    View findView(int i) {
        return this.dialog.findViewById(i);
    }

    /**
     * Rebuilds the whole dialog on the UI thread, and does nothing if the activity is already
     * finishing. It passes a null bundle, which onBuild never reads.
     */
    public final void reopen() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (!BankActivityShard.this.activity.isFinishing()) {
                    BankActivityShard.this.onBuild(null, BankActivityShard.this.activity);
                }
            }
        });
    }

    /**
     * Order matters: the dialog must get its content before findView is used, and the coordinator
     * and inventory must be set before billing is bound and items are loaded.
     */
    @Override
    public final void onBuild(Bundle bundle, final Activity activity) {
        // The dialog uses the transparent theme and the field activity, not the parameter.
        this.dialog = new Dialog(this.activity, RalnevanResource.getStyleId("Ralnevan.Theme.Transparent"));
        this.dialog.setOwnerActivity(this.activity);
        this.dialog.setCanceledOnTouchOutside(true);
        this.dialog.setOnDismissListener(new DismissListener(this));
        // Feature 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
        this.dialog.requestWindowFeature(1);
        this.dialog.setContentView(RalnevanResource.getLayoutId("ralnevan_bank"));
        // -1 is MATCH_PARENT for width and height, so the dialog window covers the screen.
        this.dialog.getWindow().setLayout(-1, -1);
        this.dialog.show();
        // The layout text contains HTML markup as a plain String, so it is re-parsed with
        // Html.fromHtml to render the styling; the cast expects the text to be a String.
        TextView textView = (TextView) findView(RalnevanResource.getViewId("topBarText"));
        textView.setText(Html.fromHtml((String) textView.getText()));
        TextView textView2 = (TextView) findView(RalnevanResource.getViewId("customerSupportLink"));
        textView2.setText(Html.fromHtml((String) textView2.getText()));
        // Opens a support page with user and device details as query parameters; without a session
        // user, user_id, gamertag and email are sent empty.
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                MBUUser user;
                String deviceType = Build.MODEL;
                String androidId = DeviceInfo.getAndroidId(RalnevanImpl.RalnevanState.getContext());
                String game = RalnevanImpl.RalnevanState.getConfig().getGame();
                String gameVersion = RalnevanImpl.RalnevanState.getConfig().getGameVersion();
                String sDKVersion = RalnevanImpl.getInstance().getSDKVersion();
                Session session = RalnevanImpl.RalnevanState.getSession();
                // The session user is copied through its JSON form into an MBUUser so that id,
                // nickname and email can be read.
                if (session == null || session.getUser() == null) {
                    user = null;
                } else {
                    user = MBUUser.fromJson(session.getUser().toJson());
                }
                String userId = "";
                String gamertag = "";
                String email = "";
                if (user == null) {
                    Logger.warn("SupportUrlBuilder", "Unable to get user. User-related values remain empty.");
                } else {
                    userId = user.getId();
                    gamertag = user.getNickname();
                    email = user.getEmail();
                }
                // Every value that goes into the link is logged verbosely before the link is
                // built.
                Logger.verbose("SupportUrlBuilder", "Creating customer support link with:");
                Logger.verbose("SupportUrlBuilder", "      user_id: " + userId);
                Logger.verbose("SupportUrlBuilder", "     gamertag: " + gamertag);
                Logger.verbose("SupportUrlBuilder", "        email: " + email);
                Logger.verbose("SupportUrlBuilder", "  device_type: " + deviceType);
                Logger.verbose("SupportUrlBuilder", "    device_os: Android");
                Logger.verbose("SupportUrlBuilder", "    device_id: " + androidId);
                Logger.verbose("SupportUrlBuilder", "         game: " + game);
                Logger.verbose("SupportUrlBuilder", " game_version: " + gameVersion);
                Logger.verbose("SupportUrlBuilder", "  sdk_version: " + sDKVersion);
                // Starts an ACTION_VIEW intent from the onBuild activity parameter; Uri.Builder
                // encodes each query value.
                activity.startActivity(new Intent("android.intent.action.VIEW", new Uri.Builder().scheme("http").authority("support.example").appendQueryParameter("user_id", userId).appendQueryParameter("gamertag", gamertag).appendQueryParameter("email", email).appendQueryParameter("device_type", deviceType).appendQueryParameter("device_os", "Android").appendQueryParameter("device_id", androidId).appendQueryParameter("game", game).appendQueryParameter("game_version", gameVersion).appendQueryParameter("sdk_version", sDKVersion).build()));
            }
        });
        // Each extra may be absent; null values are replaced below with defaults.
        this.inventory = (ICreditInventory) this.intent.getSerializableExtra("inventory");
        this.purchaseCoordinator = (ICreditPurchaseCoordinator) this.intent.getSerializableExtra("creditPurchaseCoordinator");
        this.analyticsManager = (IBankAnalyticsManager) this.intent.getSerializableExtra("analytics");
        IInAppBillingServiceFactory iInAppBillingServiceFactory = (IInAppBillingServiceFactory) this.intent.getSerializableExtra("factory");
        // With no analytics extra, the default factory's manager is used; it has to exist before
        // the default coordinator, which is given it.
        if (this.analyticsManager == null) {
            this.analyticsManager = DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(true, false);
        }
        // Started on every build; DismissListener and onCreatedWithoutNetwork stop it.
        this.analyticsManager.start();
        // The default coordinator gets the onBuild activity, the analytics manager and the factory
        // extra, which may itself be null.
        if (this.purchaseCoordinator == null) {
            Logger.debug("WWBankActivityShard", "Intent does not contain ICreditPurchaseCoordinator instance 'creditPurchaseCoordinator' - using the standard CreditPurchaseCoordinator");
            this.purchaseCoordinator = new CreditPurchaseCoordinator(activity, this.analyticsManager, iInAppBillingServiceFactory);
        }
        if (this.inventory == null) {
            Logger.debug("WWBankActivityShard", "Intent does not contain ICreditInventory instance 'inventory' - using the standard CreditInventory");
            this.inventory = new CreditInventory();
        }
        // The bind overload depends on whether a billing factory was supplied.
        if (iInAppBillingServiceFactory == null) {
            this.purchaseCoordinator.bindToBillingService();
        } else {
            this.purchaseCoordinator.bindToBillingService(iInAppBillingServiceFactory);
        }
        // The balance fetch is asynchronous; its result reaches balanceAmtLabel later through the
        // dialog.
        refreshBalance();
        // Only the first onBuild registers this receiver; later rebuilds reuse it, and it finds
        // the label through the current dialog.
        if (this.balanceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("BalanceMightBeUpdated");
            this.balanceReceiver = new BalanceReceiver(this);
            LocalBroadcastManager.getInstance(RalnevanImpl.RalnevanState.getContext()).registerReceiver(this.balanceReceiver, intentFilter);
        }
        // Any receiver from an earlier call is removed first, so only one receiver handles the
        // dismiss and retry actions.
        if (this.bankActionReceiver != null) {
            // Removing the old receiver keeps a single handler, so one broadcast cannot dismiss or
            // retry twice.
            LocalBroadcastManager.getInstance(RalnevanImpl.RalnevanState.getContext()).unregisterReceiver(this.bankActionReceiver);
        }
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("WWBankDismissDialog");
        intentFilter2.addAction("WWBankRetry");
        this.bankActionReceiver = new BankActionReceiver(this);
        LocalBroadcastManager.getInstance(RalnevanImpl.RalnevanState.getContext()).registerReceiver(this.bankActionReceiver, intentFilter2);
        // The progress dialog cannot be cancelled by the user and stays up until the inventory
        // callback dismisses it.
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setTitle(activity.getString(RalnevanResource.getStringId("ralnevan_getting_items")));
        this.progressDialog.setMessage(activity.getString(RalnevanResource.getStringId("ralnevan_please_wait")));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
        // On success the progress dialog is hidden, the list is kept, the error is cleared and the
        // grid is redrawn; on error a toast shows the localized message, the description is stored
        // and the failure is reported to analytics.
        this.inventory.getItems(this.analyticsManager, new ICreditPurchaseCoordinator.ItemsCallback() {
            @Override
            public final void onItemsLoaded(ArrayList<BankCreditItem> arrayList) {
                BankActivityShard.this.dismissProgress();
                BankActivityShard.this.creditItems = arrayList;
                // Clearing the error keeps a stale message from being shown by a later relayout
                // when the list is null again.
                BankActivityShard.this.errorMessage = "";
                BankActivityShard.this.relayout();
            }

            @Override
            public final void onError(Error error) {
                BankActivityShard.this.dismissProgress();
                ToastHelper.create(activity, activity.getString(RalnevanResource.getStringId("ralnevan_bank_get_item_fail")) + ": " + error.getLocalizedDescription()).show();
                // creditItems is left as it was, so the error text appears only when no list was
                // loaded earlier.
                BankActivityShard.this.errorMessage = error.getDescription();
                BankActivityShard.this.analyticsManager.reportIapShowFail("Couldn't get inventory items: " + error.getMessage());
                BankActivityShard.this.relayout();
            }
        });
        // Lays out at once so orientation-dependent parts are set before items arrive; with no
        // list and no error the grid stays empty.
        relayout();
        // The billing check runs alongside the item load; on failure BillingSupportCallback offers
        // retry or cancel.
        this.purchaseCoordinator.checkBillingSupported(new BillingSupportCallback(this));
    }

    @Override
    public final void onCreatedWithoutNetwork(Activity activity) {
        this.analyticsManager.stop();
        sendResult(USFriendPickerActivity.ResultType.ERROR);
        this.purchaseCoordinator.unbindFromBillingService();
        dismissProgress();
        if (this.dismissListener != null) {
            this.dismissListener.onDismissed();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        // Redraws so the column count, padding and images follow the new orientation.
        super.onConfigurationChanged(configuration);
        relayout();
    }

    /**
     * Dismisses only a dialog that is showing, then drops the reference, so calling it again or
     * before onBuild does nothing.
     */
    final void dismissProgress() {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    @Override
    public final void onStop() {
        Logger.info("WWBankActivityShard", "onStop");
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        Logger.info("WWBankActivityShard", "onDestroy");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(RalnevanImpl.RalnevanState.getContext());
        if (this.balanceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.balanceReceiver);
            this.balanceReceiver = null;
        }
        if (this.bankActionReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.bankActionReceiver);
            this.bankActionReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        Logger.info("WWBankActivityShard", "onStart");
        super.onStart();
    }

    @Override
    public final void onRestart() {
        Logger.info("WWBankActivityShard", "onRestart");
        super.onRestart();
    }

    /**
     * Skipped once the activity is finishing; otherwise the work is posted to the moneyItems view,
     * so it runs later on the UI thread and reads the layout margins at that time.
     */
    private void relayout() {
        if (!this.activity.isFinishing()) {
            ((LinearLayout) findView(RalnevanResource.getViewId("moneyItems"))).post(new Runnable() {
                @Override
                public final void run() {
                    Display defaultDisplay = ((WindowManager) BankActivityShard.this.activity.getSystemService("window")).getDefaultDisplay();
                    // Configuration orientation 2 is ORIENTATION_LANDSCAPE.
                    Boolean isLandscape = Boolean.valueOf(BankActivityShard.this.activity.getResources().getConfiguration().orientation == 2);
                    Logger.debug("WWBankActivityShard", "Device orientation: " + BankActivityShard.this.activity.getResources().getConfiguration().orientation);
                    LinearLayout linearLayout = (LinearLayout) BankActivityShard.this.findView(RalnevanResource.getViewId("balanceArea"));
                    LinearLayout linearLayout2 = (LinearLayout) BankActivityShard.this.findView(RalnevanResource.getViewId("balanceAreaRow2"));
                    // Landscape lays the balance area out as a row (orientation 0) with row 2
                    // wrapping its content; portrait stacks it (orientation 1) with row 2 at full
                    // width.
                    if (isLandscape.booleanValue()) {
                        linearLayout.setOrientation(0);
                        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                        BankActivityShard.this.columns = 3;
                    } else {
                        linearLayout.setOrientation(1);
                        linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                        BankActivityShard.this.columns = 2;
                    }
                    ((ImageView) BankActivityShard.this.findView(RalnevanResource.getViewId("lotsOCoins"))).setImageResource(RalnevanResource.getDrawableId("ralnevan_bank_" + (isLandscape.booleanValue() ? "" : "p_") + "lotsocoins"));
                    LinearLayout linearLayout3 = (LinearLayout) BankActivityShard.this.findView(RalnevanResource.getViewId("moneyItems"));
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout3.getLayoutParams();
                    // Worked example: display height 800, top margin 100 and bottom margin 60 give
                    // (700 - 60) * 0.125 = 80, so the bottom padding is 90; width 1280 with left
                    // and right margins of 40 gives a side padding of (1240 - 40) * 0.01 = 12.
                    int height = defaultDisplay.getHeight() - layoutParams.topMargin;
                    int width = defaultDisplay.getWidth() - layoutParams.leftMargin;
                    int bottomMargin = layoutParams.bottomMargin;
                    int bottomPadding = (int) ((height - bottomMargin) * 0.125d);
                    int rightMargin = layoutParams.rightMargin;
                    int sidePadding = (int) ((width - rightMargin) * 0.01d);
                    // Top padding is 20 in landscape and 40 in portrait.
                    linearLayout3.setPadding(sidePadding, isLandscape.booleanValue() ? 20 : 40, sidePadding, bottomPadding + 10);
                    // Clears the cells from the previous pass so repeated relayouts don't stack
                    // grids.
                    linearLayout3.removeAllViews();
                    // With no list, a non-empty error is shown in a full-size TextView centered
                    // with gravity 17; otherwise the area stays blank.
                    if (BankActivityShard.this.creditItems == null) {
                        if (BankActivityShard.this.errorMessage != null && BankActivityShard.this.errorMessage.compareTo("") != 0) {
                            TextView textView = new TextView(BankActivityShard.this.activity);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
                            textView.setGravity(17);
                            textView.setText("Error: " + BankActivityShard.this.errorMessage);
                            textView.setPadding(7, 7, 7, 7);
                            linearLayout3.addView(textView);
                            return;
                        }
                        return;
                    }
                    Logger.debug("WWBankActivityShard", "Laying out bank grid with " + BankActivityShard.this.creditItems.size() + " items");
                    // The grid always has six cells; missing items are filled with empty placeholders.
                    for (int row = 0; row < 6 / BankActivityShard.this.columns; row++) {
                        // Each row is a horizontal LinearLayout with weight 1, so the rows share
                        // the height equally.
                        Logger.debug("WWBankActivityShard", "Creating row: " + row);
                        LinearLayout linearLayout4 = new LinearLayout(BankActivityShard.this.activity);
                        linearLayout4.setOrientation(0);
                        linearLayout4.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1.0f));
                        for (int column = 0; column < BankActivityShard.this.columns; column++) {
                            // Row-major index: in portrait (2 columns), row 1 column 1 gives 2 * 1
                            // + 1 = 3, drawn with ralnevan_bank_p_moneybtn_4; items after index 5
                            // never get a cell.
                            int index = (BankActivityShard.this.columns * row) + column;
                            if (index < BankActivityShard.this.creditItems.size()) {
                                Logger.debug("WWBankActivityShard", "Adding item at index " + index + "!");
                                BankItemView bankItemView = new BankItemView(BankActivityShard.this.activity);
                                bankItemView.priceText.setText(((BankCreditItem) BankActivityShard.this.creditItems.get(index)).getPrice());
                                bankItemView.valueText.setText(((BankCreditItem) BankActivityShard.this.creditItems.get(index)).getValue());
                                // The button image is numbered index + 1, and it gets the p_
                                // prefix only when columns is 2.
                                String str = "ralnevan_bank_" + (BankActivityShard.this.columns == 2 ? "p_" : "") + "moneybtn_" + (index + 1);
                                ((RelativeLayout) bankItemView.findViewById(RalnevanResource.getViewId("bankButton"))).setBackgroundResource(RalnevanResource.getDrawableId(str));
                                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -1, 0.5f);
                                layoutParams2.setMargins(7, 7, 7, 7);
                                bankItemView.setLayoutParams(layoutParams2);
                                Logger.debug("WWBankActivityShard", "Item details: Price: " + ((BankCreditItem) BankActivityShard.this.creditItems.get(index)).getPrice() + " Value: " + ((BankCreditItem) BankActivityShard.this.creditItems.get(index)).getValue() + " Image: " + str);
                                bankItemView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 0.5f));
                                bankItemView.setPadding(7, 7, 7, 7);
                                // Each cell gets its own listener, bound to its own item.
                                bankItemView.setOnClickListener(BankActivityShard.this.createPurchaseListener((BankCreditItem) BankActivityShard.this.creditItems.get(index)));
                                linearLayout4.addView(bankItemView);
                            } else {
                                // An empty filler with the same weight keeps the cell widths equal
                                // when there are fewer items than cells.
                                LinearLayout linearLayout5 = new LinearLayout(BankActivityShard.this.activity);
                                linearLayout5.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 0.5f));
                                linearLayout4.addView(linearLayout5);
                            }
                        }
                        Logger.debug("WWBankActivityShard", "Row done: children: " + linearLayout4.getChildCount() + " orientation: " + linearLayout4.getOrientation());
                        linearLayout4.requestLayout();
                        linearLayout3.addView(linearLayout4);
                    }
                    // Applies the full-screen size again after the content has changed.
                    BankActivityShard.this.dialog.getWindow().setLayout(-1, -1);
                }
            });
        }
    }

    /**
     * Fetches the balance asynchronously; success writes the integer to balanceAmtLabel and
     * failure writes a dash, both through findView, so the dialog must exist by then.
     */
    private void refreshBalance() {
        Balance.fetchBalance(this.analyticsManager, new Balance.BalanceCallback() {
            @Override
            public final void onError(Error error) {
                Logger.debug("WWBankActivityShard", "GetBalance error: " + error.toString());
                ((TextView) BankActivityShard.this.findView(RalnevanResource.getViewId("balanceAmtLabel"))).setText("-");
            }

            @Override
            public final void onBalance(int i, String str, String str2) {
                Logger.debug("WWBankActivityShard", "GetBalance success");
                ((TextView) BankActivityShard.this.findView(RalnevanResource.getViewId("balanceAmtLabel"))).setText(String.valueOf(i));
            }
        });
    }

    /**
     * Passes activity results on to the coordinator, which finishes the purchase flow that
     * purchaseItem started.
     */
    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        this.purchaseCoordinator.onActivityResult(i, i2, intent);
    }

    /**
     * Returns a click listener that reports interest and then calls purchaseItem; failure shows a
     * cancelled notice, while success reports the sale, shows a success dialog and refreshes the
     * balance.
     */
    protected final View.OnClickListener createPurchaseListener(final BankCreditItem bankCreditItem) {
        // Captured when the listener is created, so the purchase and its dialogs use this
        // activity.
        final Activity activity = this.activity;
        return new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BankActivityShard.this.analyticsManager.reportIapInterest(bankCreditItem);
                BankActivityShard.this.purchaseCoordinator.purchaseItem(activity, bankCreditItem, new ICreditPurchaseCoordinator.PurchaseCallback() {
                    @Override
                    public final void onFailure() {
                        // No notice is shown once the activity is finishing.
                        if (!BankActivityShard.this.activity.isFinishing()) {
                            // One-button notice; OK closes only the notice and leaves the bank
                            // open.
                            DialogFactoryProvider.getDialogFactory().showOneButtonDialog(activity, null, activity.getString(RalnevanResource.getStringId("ralnevan_bank_purchase_cancelled")), BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_ok")), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialogInterface, int i) {
                                    BankActivityShard.this.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            if (dialogInterface != null) {
                                                dialogInterface.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public final void onSuccess() {
                        // Success is reported to analytics even when the activity is finishing;
                        // the dialogs and the balance refresh are not.
                        BankActivityShard.this.analyticsManager.reportIapSuccess(bankCreditItem);
                        if (!BankActivityShard.this.activity.isFinishing()) {
                            // Users whose grade is below 2 are offered sign-up. Without a session
                            // user, the plain success dialog is shown.
                            Session session = RalnevanImpl.RalnevanState.getSession();
                            MBUUser user = (session == null || session.getUser() == null) ? null : MBUUser.fromJson(session.getUser().toJson());
                            if (user != null && user.getGrade() < 2) {
                                // Play closes the notice and the bank dialog; closing the bank
                                // fires DismissListener.
                                DialogFactoryProvider.getDialogFactory().showTwoButtonDialog(activity, BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_bank_purchase_success_title")), BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_bank_purchase_success_tier1")), BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_play_game")), BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_sign_up")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialogInterface, int i) {
                                        BankActivityShard.this.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (dialogInterface != null) {
                                                    dialogInterface.dismiss();
                                                }
                                                BankActivityShard.this.dialog.dismiss();
                                            }
                                        });
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialogInterface, int i) {
                                        BankActivityShard.this.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // The upgrade starts once the shard result for this response id arrives.
                                                ShardResultCallback shardResultCallback = new ShardResultCallback() {
                                                    @Override
                                                    public final void onShardResult() {
                                                        // Runs the account upgrade; the outcome is only
                                                        // logged, and the bank is already closed by then.
                                                        Auth.executeUserUpgrade(activity, new Auth.IExecuteUserUpgradeCallback() {
                                                            @Override
                                                            public final void onComplete(CancelableAPIStatus cancelableAPIStatus, Error error) {
                                                                switch (cancelableAPIStatus) {
                                                                    case success:
                                                                        Logger.verbose("WWBankActivityShard", "Login dialog successful");
                                                                        return;
                                                                    case cancel:
                                                                        Logger.verbose("WWBankActivityShard", "Login dialog cancelled");
                                                                        return;
                                                                    case error:
                                                                        Logger.error("WWBankActivityShard", "Login dialog error", error);
                                                                        return;
                                                                    default:
                                                                        return;
                                                                }
                                                            }
                                                        });
                                                    }
                                                };
                                                if (shardResultCallback != null) {
                                                    IntentFilter intentFilter = new IntentFilter();
                                                    intentFilter.addAction("USBankActivity.ShardResultReceived");
                                                    // The receiver is registered before the bank dialog
                                                    // is dismissed below; ShardResultReceiver
                                                    // unregisters itself after its first match.
                                                    ShardResultReceiver shardResultReceiver = new ShardResultReceiver(BankActivityShard.this.responseId, shardResultCallback);
                                                    LocalBroadcastManager.getInstance(RalnevanImpl.RalnevanState.getContext()).registerReceiver(shardResultReceiver, intentFilter);
                                                }
                                                if (dialogInterface != null) {
                                                    dialogInterface.dismiss();
                                                }
                                                // Closing the bank here fires DismissListener, which
                                                // broadcasts DISMISS with this shard's responseId.
                                                BankActivityShard.this.dialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Back-to-game closes both the notice and the bank; the second
                                // button has no listener.
                                DialogFactoryProvider.getDialogFactory().showTwoButtonDialog(activity, BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_bank_purchase_success_title")), BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_bank_purchase_success")), BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_back_to_game")), BankActivityShard.this.activity.getString(RalnevanResource.getStringId("ralnevan_dismiss")), new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialogInterface, int i) {
                                        BankActivityShard.this.activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                if (dialogInterface != null) {
                                                    dialogInterface.dismiss();
                                                }
                                                BankActivityShard.this.dialog.dismiss();
                                            }
                                        });
                                    }
                                }, null);
                            }
                            // The balance is fetched again after either success dialog is shown.
                            BankActivityShard.this.refreshBalance();
                        }
                    }
                });
            }
        };
    }

    /**
     * Broadcasts the result type locally together with responseId, so receivers can tell which
     * shard sent it; DismissListener sends DISMISS and onCreatedWithoutNetwork sends ERROR.
     */
    public final void sendResult(USFriendPickerActivity.ResultType resultType) {
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(RalnevanImpl.RalnevanState.getContext());
        Intent intent = new Intent("USBankActivity.Result");
        intent.putExtra("resultType", resultType);
        intent.putExtra("responseId", this.responseId);
        instance.sendBroadcast(intent);
    }

    /**
     * ShardResultReceiver runs this once a matching shard result arrives.
     */
    interface ShardResultCallback {
        void onShardResult();
    }
}
