/*
 * Gives the game in-app billing through the store's billing service. startSetup binds to the
 * service and keeps its binder in a shared field, and every later call needs that binder. A
 * purchase is split in two: launchPurchaseFlow stores its listener and starts the store's buy
 * screen, and the activity's result has to be passed to handleActivityResult, which calls that
 * listener once. Inventory queries and consumes each run on a new worker thread and post their
 * listener calls back to the main thread.
 */
package com.ralnevan.ww.android.bank.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.billing.iab.service.IInAppBillingService;
import com.ralnevan.global.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing over the store's billing service: binds to it, checks that billing is supported,
 * starts a purchase through the store's buy intent and reads its activity result, lists the owned
 * purchases and consumes them. Listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Tags the log messages and also names each worker thread.
     */
    private static final String TAG = "IabHelper";

    /** Action of the store's billing service. */
    public static final String BIND_ACTION = "com.billing.iab.service.InAppBillingService.BIND";

    /** Request code of the purchase flow's activity result. */
    public static final int RC_REQUEST = 10001;

    /**
     * Store response codes that this class creates itself; any other code the store returns is
     * passed through unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Billing API version sent on every call to the service.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<IabResult> results);
    }

    private final Context context;
    /**
     * Carries results from worker threads to the main thread, where the listeners run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the service connects and cleared when it disconnects; launchPurchaseFlow treats
     * null as billing unavailable.
     */
    private IInAppBillingService service;
    /**
     * The listener of the one pending purchase, held until handleActivityResult takes it; a second
     * launch replaces the first one's listener.
     */
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context) {
        // Keeps the application context, so the service binding is not tied to one activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Binds to the store's billing service and asks whether in-app billing is supported. Without
     * the service the result is BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent(BIND_ACTION);
        // Binding is attempted only if some installed service answers the billing action.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        // Makes the intent explicit, using the first matching service.
        intent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface can give null, which is reported as billing unavailable.
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // The store's support code becomes the result code, so a code other than 0
                    // reaches the listener as a failure with that code.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response,
                            response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                            "Error checking for billing support: " + e));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, purchases report billing unavailable and the async calls
                // fail inside their try blocks with error 6.
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the store for a buy intent and starts it for a result on the activity, which has to hand
     * its activity results to handleActivityResult. A refusal (1 canceled, 7 already owned ...)
     * reaches the listener at once.
     */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener,
            String developerPayload) {
        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."), null);
            return;
        }
        try {
            Bundle bundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP,
                    developerPayload);
            // Falls back to 0 when the bundle has no code (see responseCode).
            int response = responseCode(bundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Logger.error(TAG, "Unable to buy item, response: " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent buyIntent = bundle.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts, because the outcome arrives later through
            // handleActivityResult and not from this call.
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to start the purchase of " + sku, e);
            // Cleared so that a later activity result does not reach a purchase that already
            // failed.
            purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Failed to start the purchase: " + e), null);
        }
    }

    /**
     * Ends the purchase flow with the store's activity result. Returns false for a result that is
     * not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_REQUEST) {
            return false;
        }
        // Taking and clearing the listener means it is called at most once; a repeated result with
        // RC_REQUEST still returns true but calls nothing.
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (listener == null) {
            return true;
        }
        // A canceled screen always reports code 1, whatever data it carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        // The result code has to be RESULT_OK and the response 0 for a success. For example,
        // RESULT_OK with response 7 reports 7, while another non-OK result code with response 0
        // reports 6, so a failure never carries code 0.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : responseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_ERROR : response, "Problem purchasing item."), null);
            return true;
        }
        try {
            // Purchase parses the JSON; bad or missing data throws and is reported below as error
            // 6.
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to parse purchase data", e);
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Failed to parse purchase data."), null);
        }
        return true;
    }

    /** Lists the owned, unconsumed purchases off the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    Bundle bundle = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
                    int response = responseCode(bundle);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // The two lists are paired by index: signature i belongs to purchase data
                        // i.
                        ArrayList<String> datas = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        for (int i = 0; i < datas.size(); i++) {
                            inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, datas.get(i), signatures.get(i)));
                        }
                    }
                    // On a non-zero response the inventory stays empty, but it is still passed to
                    // the listener.
                    result = new IabResult(response, "Inventory refresh " + (response == 0 ? "successful." : "failed."));
                } catch (Exception e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory: " + e);
                }
                // A final copy, because the posted Runnable can only capture final locals.
                final IabResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        });
    }

    /** Consumes one purchase off the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Runs the blocking consume on the worker thread; only the listener call goes to
                // the main thread.
                final IabResult result = consume(purchase);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null listener is allowed here and simply hears nothing.
                        if (listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        });
    }

    /** Consumes the purchases in turn off the main thread; the results come in the same order. */
    public void consumeMultiAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one by one; consume catches its own errors, so one
                // failure does not stop the rest.
                for (Purchase purchase : purchases) {
                    results.add(consume(purchase));
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeMultiFinished(results);
                    }
                });
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        try {
            // The store identifies the purchase to consume by its purchase token.
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            Logger.debug(TAG, "Consumed " + purchase.getSku() + ", response: " + response);
            return new IabResult(response, response == 0 ? "Successful consume of sku " + purchase.getSku()
                    : "Error consuming sku " + purchase.getSku());
        } catch (Exception e) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error consuming sku " + purchase.getSku() + ": " + e);
        }
    }

    /**
     * Each call gets its own thread, so concurrent calls have no fixed order between them.
     */
    private void runAsync(Runnable task) {
        new Thread(task, TAG).start();
    }

    /** RESPONSE_CODE of a store answer; a missing code means success. */
    private static int responseCode(Bundle bundle) {
        // A null bundle counts as error 6, while a bundle without RESPONSE_CODE counts as 0.
        return bundle == null ? BILLING_RESPONSE_RESULT_ERROR : bundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    }
}
