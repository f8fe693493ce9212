/*
 * Persists purchase data that could not be delivered, in a private SharedPreferences file, with
 * the signed data as the key and the signature as the value. storeFailedTransaction writes one
 * pair and loadFailedTransactionList reads back every complete pair. clearFailedTransaction
 * removes one pair by its signed data. Each edit is committed synchronously while holding this
 * instance's monitor, and a failed commit is only logged.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.ralnevan.global.android.logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Set;

public class FailedTransactionManager implements Serializable {

    /**
     * One stored pair: signedData is the preference key and signature is its value.
     */
    public static final class StoredTransaction {
        public String signedData = null;
        public String signature = null;
    }

    private static final String logTag = FailedTransactionManager.class.getSimpleName();
    private static final long serialVersionUID = 1L;
    /**
     * Shared Preferences name for the failed/orphaned transactions that we stored.
     */
    private static String prefsName = "RalnevanWWNativeSdkOrphanedData";
    /**
     * Used only to open the preferences file.
     */
    private Context context;

    public FailedTransactionManager(Context c) {
        context = c;
    }

    void clearFailedTransaction(String data) {
        Logger.info(logTag, "clearing data = " + data);

        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // Only calls on this same instance are serialized here.
        synchronized (this) {
            editor.remove(data);
            boolean b = editor.commit();
            if (!b) {
                Logger.error(logTag, "Clearing orphanedData failed:" + data);
            }
        }
    }

    ArrayList<StoredTransaction> loadFailedTransactionList() {
        Logger.info(logTag, "loadOrphanedDataList");
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        ArrayList<StoredTransaction> list = new ArrayList<StoredTransaction>();
        synchronized (this) {
            // Every key in the file becomes a candidate entry.
            Set<String> keys = prefs.getAll().keySet();
            for (String sd : keys) {
                boolean invalid;
                boolean blank;

                Logger.info(logTag, "loadOrphanedDataList - got one");
                final StoredTransaction st = new StoredTransaction();
                st.signedData = sd;
                // getString returns null when the key has no value.
                st.signature = prefs.getString(st.signedData, null);

                // The flag named invalid is true when both parts are present, and only those
                // entries go into the list.
                invalid = (st.signedData != null) && (st.signature != null);
                if (invalid) {
                    Logger.info(logTag, "loadOrphanedDataList - adding one");
                    list.add(st);
                    continue;
                }

                // Entries missing a part are logged and left out; they stay in the file.
                blank = (st.signedData == null) && (st.signature == null);
                if (blank) {
                    Logger.info(logTag, "Stored orphanedData is blank");
                } else {
                    Logger.error(logTag, "Stored orphanedData is broken:" + st);
                }
            }
        }

        return list;
    }

    public void storeFailedTransaction(String signedData, String signature, IBankAnalyticsManager analytics) {
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();
        // The event is reported before the write, whether or not the commit succeeds.
        analytics.reportMobaReceivedTxn();
        synchronized (this) {
            // Storing the same signed data again overwrites the earlier signature.
            editor.putString(signedData, signature);
            Logger.info(logTag, "Writing IAB signedData to device");
            boolean b = editor.commit();
            if (!b) {
                Logger.error(logTag, "Writing orphanedData failed:" + signedData + ":" + signature);
            }
        }
    }
}
