/*
 * STAND-IN for the app store's in-app billing service (outside code that can't be had here).
 * Billing is supported, but every purchase ends unpaid: getBuyIntent answers "user canceled" (1)
 * and the user owns nothing. Only a test's own call to setSelling(true) makes it sell: getBuyIntent
 * then records an owned, unconsumed purchase computed from the request (its signature is the
 * Base64 SHA-256 of the purchase JSON) and returns a buy intent whose Checkout activity hands that
 * purchase back as its result. The app binds to it with the action BIND_ACTION.
 */
package com.billing.iab.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    public static final String BIND_ACTION = "com.billing.iab.service.InAppBillingService.BIND";

    private static volatile boolean selling = false;

    /** The owned, unconsumed purchases: purchase JSON by purchase token. */
    private static final Map<String, String> owned = new LinkedHashMap<String, String>();

    /** For tests only: true makes every later purchase paid; false (the default) leaves them unpaid. */
    public static void setSelling(boolean sell) {
        selling = sell;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            if (!selling) {
                bundle.putInt("RESPONSE_CODE", 1);
                return bundle;
            }
            String token = UUID.randomUUID().toString();
            String data;
            synchronized (owned) {
                for (String purchase : owned.values()) {
                    if (sku.equals(parse(purchase).optString("productId"))) {
                        bundle.putInt("RESPONSE_CODE", 7);
                        return bundle;
                    }
                }
                try {
                    data = new JSONObject().put("orderId", "order-" + token).put("packageName", packageName)
                            .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", 0).put("developerPayload", developerPayload)
                            .put("purchaseToken", token).toString();
                } catch (JSONException e) {
                    bundle.putInt("RESPONSE_CODE", 5);
                    return bundle;
                }
                owned.put(token, data);
            }
            Intent checkout = new Intent(InAppBillingService.this, Checkout.class).putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, checkout,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> datas = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (owned) {
                for (String data : owned.values()) {
                    skus.add(parse(data).optString("productId"));
                    datas.add(data);
                    signatures.add(sign(data));
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                return owned.remove(purchaseToken) != null ? 0 : 8;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String sign(String data) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")),
                    Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's checkout screen: it returns the purchase that its intent carries at once. */
    public static class Checkout extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK, new Intent().putExtras(getIntent()));
            finish();
        }
    }
}
