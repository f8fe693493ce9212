/*
 * Turns a signed in-app billing receipt into a bank credit. Receipt entries are verified, and each
 * receipt's verified state is tracked in the static map
 * PurchaseVerifier.PurchaseData.verifiedStates. BankCredit then creates a credit transaction, and
 * the outcome decides whether to ack, clear the stored failed transaction, notify the user,
 * refresh the balance and report analytics. processOrphanedReceipts replays each stored failed
 * transaction through tryToProcess with isRetry set to true, and consumes the purchase through the
 * coordinator on success. Per-entry analytics managers come from
 * DefaultBankAnalyticsManagerFactory, keyed by the entry payload and the retry flag. The injected
 * manager is used for cancel reports, the credit call, the receipt-sent report, the balance
 * refresh and the retry counter.
 */
package com.ralnevan.global.android.bank;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.iab.Consts;
import com.ralnevan.global.android.bank.iab.PurchaseVerifier;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.logging.Ref;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.ww.android.bank.credit.BankCredit;
import com.ralnevan.ww.android.bank.iab.IabPurchase;
import com.ralnevan.ww.android.bank.ui.USBankActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseProcessor implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Holds receipts that have not been credited yet. tryToProcess clears an entry after a
     * successful credit, after an invalid_payment error, or when no product id is found. It leaves
     * the entry in place on other credit errors, so processOrphanedReceipts can load it again.
     */
    final FailedTransactionManager orphanedDataManager;
    final IBankAnalyticsManager analytics;
    /**
     * Called with ack true after a successful credit, and with ack false at most once per call
     * after an invalid_payment error.
     */
    final PurchaseAcker acker;
    
    /**
     * processOrphanedReceipts calls onFinished once for each replayed transaction that reaches an
     * IabCallback outcome, not once for the whole list.
     */
    public static interface RetryCompleteCallback{
        public void onFinished();
    }
    

    public static interface PurchaseAcker {
        public void ackPurchases(String data, boolean isRetry, boolean ack);
    }
    

    public PurchaseProcessor(FailedTransactionManager orphanedDataManager, 
                             IBankAnalyticsManager analyticsManager, 
                             PurchaseAcker acker) {
        this.orphanedDataManager = orphanedDataManager;
        this.analytics = analyticsManager;
        this.acker = acker;
    }
    
    /**
     * The receipt forwarded to BankCredit is the JSON object {"data": signedData, "signature":
     * sig}. The IabCallback methods report the outcome, and onComplete may be null on the success
     * and error paths.
     */
    protected void tryToProcess(final String signedData, final String sig, final boolean isRetry, final CreditPurchaseCoordinator.IabCallback onComplete) {
        
        try {
            JSONObject jsobj = new JSONObject();
            jsobj.put("data", signedData);
            jsobj.put("signature", sig);
            final String json = jsobj.toString();
            Logger.info("PurchaseProcessor", "tryToProcess - process " + (isRetry?"(retry)":"(first time)") + json);
            // Ends up holding the productId of the last entry whose orderId is non-null. A null
            // value means no entry had an orderId.
            final Ref<String> productIdRef = new Ref<String>(null);
            // Collects the payload of each entry, sorted and without duplicates, and is used only
            // for the nil-receipt reports.
            final Set<String> productIds = new TreeSet<String>();
            
            boolean verifiedOK = false;
            // The same signedData is verified again inside the success callback, where each
            // purchase is marked SUCCESS.
            final List<PurchaseVerifier.PurchaseEntry> entries = PurchaseVerifier.verifyPurchases(signedData);
            for (PurchaseVerifier.PurchaseEntry entry: entries) {
                productIds.add(entry.getPayload());
                
                PurchaseVerifier.PurchaseData receipt = entry.getPurchase();  
                // Canceled receipts are reported as IAP failures but still take part in product-id
                // and verified-state handling.
                if( receipt.state == Consts.PurchaseState.CANCELED ) {
                    analytics.reportIapFail(entry.getItem());
                }
                if (receipt.orderId != null) {
                    productIdRef.value = entry.getPurchase().productId;
                }
                // once one receipt has been verified, later receipts are not recorded here
                if (!verifiedOK) {
                    // Called with a null new state, this returns true when the receipt has no
                    // recorded state or is recorded as ERROR or INVALID_PAYMENT. It returns false
                    // when the receipt is recorded as SUCCESS or FAIL. For example, entries in
                    // states SUCCESS then unrecorded give false, then true, so verifiedOK is true.
                    verifiedOK = recordVerifiedState( receipt, null );
                }
            }
            final String productId = productIdRef.value;

            // With no product id, only nil-receipt analytics are sent and the stored transaction
            // is cleared. onComplete is not called on this path.
            if (productId == null) {
                Logger.info("PurchaseProcessor", "productId is missing in the signed data");
                reportNilReceipts(productIds, isRetry);
                orphanedDataManager.clearFailedTransaction(signedData);
            }
            else {        
                Logger.debug("PurchaseProcessor", "PURCHASE STATE CHANGED!!!! PRODUCT ID: '" + productId + "' - RECEIPT: '" + json + "'");
                // verifiedOK stays false only when every entry is already recorded as SUCCESS or
                // FAIL; in that case no credit is attempted and onRetry is signalled.
                if (verifiedOK) {
                    reportForwardedTransactions(entries, isRetry);
                    // Exactly one of onTransactionId, onError or onFailure reports the result of
                    // the credit request.
                    BankCredit.createTransaction("", productId, json, analytics, isRetry, new BankCredit.TransactionCallback() {

                        @Override
                        public void onTransactionId(String transactionId) {
                            Logger.info("PurchaseProcessor", "tryToProcess - data stored - acking");
                            // The ack and the clearing of the stored transaction both happen
                            // before onSuccess, so a consumer acting in onSuccess sees the receipt
                            // already acknowledged.
                            acker.ackPurchases(signedData, isRetry, true); 
                            Logger.info("PurchaseProcessor", "credit createTransaction successfully processed, txnId: " + transactionId);
                            analytics.reportReceiptSent();
                            orphanedDataManager.clearFailedTransaction(signedData);
                            if(onComplete != null) {
                                onComplete.onSuccess();
                            }
                            
                            // Each purchase is marked SUCCESS and gets a notification. Every
                            // notification uses the same id from a string resource, so with
                            // several entries each new one replaces the previous one on screen.
                            for (PurchaseVerifier.PurchaseEntry entry: PurchaseVerifier.verifyPurchases(signedData)) {
                                PurchaseVerifier.PurchaseData.verifiedStates.put(entry.getPurchase(), PurchaseVerifier.VerifiedPurchaseState.SUCCESS);
                                
                                Context context = RalnevanState.getContext();
                                NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                Notification notification = new Notification(RalnevanResource.getDrawableId("ralnevan_bank_coin"),
                                        context.getString(RalnevanResource.getStringId("ralnevan_bank_notif_ticker")), System.currentTimeMillis());
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, USBankActivity.class), 0);
                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                notification.setLatestEventInfo(context, context.getString(RalnevanResource.getStringId("ralnevan_bank_notif_title")),
                                        context.getString(RalnevanResource.getStringId("ralnevan_bank_notif_message")) + (entry.getItem() != null ? entry.getItem().getValue() : ""), contentIntent);
                                // The notification id is read from a string resource and parsed as
                                // an int, so that resource must hold a decimal number.
                                nm.notify(Integer.parseInt(context.getString(RalnevanResource.getStringId("ralnevan_notification_id_purchase_complete"))), notification);
                            }
                            
                            // The balance is refreshed once, after all entries have been marked
                            // and notified.
                            Balance.refreshBalance(analytics);
 
                            // Success analytics go to each entry's own manager: Iap2Ok on retries
                            // and ForwardedTxnOk on first attempts.
                            for (PurchaseVerifier.PurchaseEntry entry: entries) {
                                IBankAnalyticsManager analyticsMgr = analyticsFor(entry, isRetry);
                                if (isRetry) {
                                    analyticsMgr.reportMobaIap2Ok();
                                }
                                else {
                                    analyticsMgr.reportMobaForwardedTxnOk();
                                }
                            } 
                        }
                        
                        @Override
                        public void onError(Error error) {
                            // onError and onFailure both go through reportResult, which picks the
                            // invalid_payment handling or the generic credit-failure path.
                            reportResult(error.getMessage(), "error");
                        }
                        
                        @Override
                        public void onFailure(JSONObject error) {
                            try {
                                // If the failure object has no "error_msg", the exception is only
                                // logged and onComplete is never called.
                                reportResult(error.getString("error_msg"), "failure");
                            }
                            catch (JSONException e) {
                                Logger.error("PurchaseProcessor", "JSONError: " + e);
                            }
                        }

                        private void reportResult(final String errDetail, String result) {
                            Logger.error("PurchaseProcessor", "credit createTransaction resulted in " + result + " : " + errDetail + " - data: " + signedData);
                            // The match is case-insensitive, so any casing of
                            // bank.errors.invalid_payment takes the invalid-payment path.
                            if (errDetail.equalsIgnoreCase("bank.errors.invalid_payment")) {
                                Logger.error("PurchaseProcessor", "credit createTransaction failed with invalid_payment error : " + errDetail);
                                handleInvalidPayment(signedData, errDetail);
                            }
                            else {
                                Logger.error("PurchaseProcessor", "credit createTransaction resulted in error : " + errDetail);
                                String data = signedData;
                                for (PurchaseVerifier.PurchaseEntry entry: entries) {
                                    IBankAnalyticsManager analyticsMgr = analyticsFor(entry, isRetry);
                                    if (isRetry) {
                                        analyticsMgr.reportMobaIap2Failed(errDetail);
                                    }
                                    else {
                                        analyticsMgr.reportMobaCreditFailed(errDetail);
                                    }
                                }
                                // The stored failed transaction is not cleared on this path, so a
                                // later processOrphanedReceipts run picks it up again.
                                if(onComplete != null) {
                                    onComplete.onCreditFail();
                                }
                            }
                        }

                        private void handleInvalidPayment(String data, String errDetail) {
                            Logger.error("PurchaseProcessor", "credit createTransaction resulted in invalid_payment error : " + errDetail + " - data: " + data);
                            // One signedData covers all entries, so the negative ack is sent at
                            // most once, for the first entry whose state change calls for an ack.
                            boolean shouldAck = true;
                            for (PurchaseVerifier.PurchaseEntry entry: entries) {
                                // get the purchase state from the purchase state tracker, and update it
                                PurchaseVerifier.PurchaseData receipt = entry.getPurchase();
                                // With INVALID_PAYMENT as the new state, this returns true only
                                // for a receipt with no recorded state or one recorded as ERROR. A
                                // receipt already recorded as SUCCESS, INVALID_PAYMENT or FAIL
                                // returns false.
                                if (recordVerifiedState(receipt, PurchaseVerifier.VerifiedPurchaseState.INVALID_PAYMENT)) {
                                    if (shouldAck) {
                                        acker.ackPurchases(data, isRetry, false);
                                        shouldAck = false;
                                    }
                                }
                                if (data != null && data.length() != 0) {                        
                                    IBankAnalyticsManager analyticsMgr = analyticsFor(entry, isRetry);
                                    // purchaseTime is passed to Date as milliseconds since the
                                    // epoch.
                                    analyticsMgr.reportMobaIabAckInvalid(entry.getPurchase().orderId, new Date(entry.getPurchase().purchaseTime));
                                }
                            }
                            // The stored transaction is cleared whether or not any entry was
                            // acked, so invalid payments are not retried.
                            orphanedDataManager.clearFailedTransaction(data);
                            if(onComplete != null) {
                                onComplete.onError();
                            }
                        }
                    });
                }
                else
                {
                    onComplete.onRetry();
                }
            }
        } catch (JSONException e) {
            Logger.error("PurchaseProcessor", "process credit exception", e);
        }
    }
    
    
    
    /**
     * Adjusts the verified state of a receipt. Returns true if the json should be Acked (ie
     * because it had not yet been verified as invalid_payment or success). The ack can happen in
     * two cases, either for a successful credit, or a credit attempt that resulted in an
     * invalid_payment error
     * 
     * @param receipt
     * @param newState
     * @return true if the receipt should be acked
     */
    private synchronized boolean recordVerifiedState(PurchaseVerifier.PurchaseData receipt, PurchaseVerifier.VerifiedPurchaseState newState) {
        boolean shouldAck = false;
        // Identical receipts must map to the same key in this static map shared by all processors.
        // The method is synchronized only on this instance.
        PurchaseVerifier.VerifiedPurchaseState state = PurchaseVerifier.PurchaseData.verifiedStates.get(receipt);
        if (state == null) {
            shouldAck = true; // ensure the caller acks
            if (newState != null) {
                PurchaseVerifier.PurchaseData.verifiedStates.put(receipt, newState);
            }
        }
        else {
            // Outcomes by recorded state. With no record, the result is true and a non-null
            // newState is stored. SUCCESS and FAIL give false unless newState is SUCCESS.
            // INVALID_PAYMENT gives true only when newState differs, and overwrites when newState
            // is non-null. ERROR always gives true. For example, ERROR to INVALID_PAYMENT stores
            // INVALID_PAYMENT and returns true.
            switch (state) {
            case SUCCESS:
                break;
            case INVALID_PAYMENT:
                if (state != newState) {
                    if (newState != null) {
                        PurchaseVerifier.PurchaseData.verifiedStates.put(receipt, newState);
                    }
                    shouldAck = true; // means this error or "invalid_payment" hasn't been acked yet
                }
                break;
            case ERROR: // means this receipt hadn't been successful, thus it should be ack'd
                shouldAck = true; // ensure the caller acks
                if (newState != null) {
                    PurchaseVerifier.PurchaseData.verifiedStates.put(receipt, newState);
                }
                break;
            case FAIL:
                break;
            }            
            if (newState == PurchaseVerifier.VerifiedPurchaseState.SUCCESS) { // if new state is success, store it regardless and ensure it is ack'd
                PurchaseVerifier.PurchaseData.verifiedStates.put(receipt, newState);
                shouldAck = true;
            }
        }
        return shouldAck;
    }
    
    /**
     * Runs before the credit request, so a forwarded-transaction report is sent even when the
     * credit later fails.
     */
    private static void reportForwardedTransactions(List<PurchaseVerifier.PurchaseEntry> entries, boolean isRetry) {
        for (PurchaseVerifier.PurchaseEntry entry: entries) {
            IBankAnalyticsManager analyticsMgr = analyticsFor(entry, isRetry);
            if (isRetry) {
                analyticsMgr.reportMobaForwardedTxn2();
            }
            else {
                analyticsMgr.reportMobaForwardedTxn();
            }
        }
    }
    
    private static void reportNilReceipts(Set<String> productIds, boolean isRetry) {
        // An empty set gets the empty string added, so at least one nil-receipt report is always
        // sent.
        if (productIds.size() == 0) {
            productIds.add("");
        }
        for (String productId: productIds) {
            IBankAnalyticsManager analyticsMgr = analyticsForProduct(productId, isRetry);
            if (isRetry) {
                analyticsMgr.reportMobaNilReceipt3("productId is missing in the signed data");
            }
            else {
                analyticsMgr.reportMobaNilReceipt2("productId is missing in the signed data");
            }
        }
    }
    
    /**
     * The entry's payload is used as the product key when choosing its analytics manager.
     */
    private static IBankAnalyticsManager analyticsFor(PurchaseVerifier.PurchaseEntry entry, boolean isRetry) {
        return analyticsForProduct(entry.getPayload(), isRetry);
    }
    
    private static IBankAnalyticsManager analyticsForProduct(String productId, boolean isRetry) {
        return DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(productId, isRetry);
    }
    
    
    
    
    /**
     * Replays each stored failed transaction. When verifyAndDispatch returns false, the retry is
     * counted on the injected manager. Per-product retry counts are sent from the dispatch
     * callback.
     */
    public void processOrphanedReceipts(final CreditPurchaseCoordinator coordinator, final RetryCompleteCallback onComplete) {
        Logger.info("PurchaseProcessor", "retry credit check");
        ArrayList<FailedTransactionManager.StoredTransaction> list = orphanedDataManager.loadFailedTransactionList();
        Logger.info("PurchaseProcessor", "retry credit check - num items:" + list.size());
        for (final FailedTransactionManager.StoredTransaction transaction : list) {
            if (!PurchaseVerifier.verifyAndDispatch(transaction.signedData, new PurchaseVerifier.PurchaseCallback() {
                
                @Override
                public void onPurchase(PurchaseVerifier.PurchaseData purchaseData, String productId, BankCreditItem item){
                    DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(productId, true).reportMobaRetryTxn2(); 
                }
            })) {
                analytics.reportMobaRetryTxn2(); 
            }

            // Replays with isRetry true. Each IabCallback outcome ends with onFinished. No outcome
            // is signalled when the product id is missing, so onFinished is not called for that
            // transaction.
            tryToProcess(transaction.signedData, transaction.signature, true, new CreditPurchaseCoordinator.IabCallback() {
                @Override
                public void onSuccess() {
                    Logger.debug("PurchaseProcessor", "OninvokeIABComplete called onSuccess");
                    try {
                        // The purchase is consumed only after a successful credit. A JSONException
                        // while building the purchase is logged, and onFinished still runs.
                        IabPurchase consumable = new IabPurchase("inapp", transaction.signedData, transaction.signature);
                        coordinator.consumePurchase(consumable);
                    } catch (JSONException e) {
                        Logger.error("PurchaseProcessor", "Unable to consume purchase", e);
                    }
                    onComplete.onFinished();
                }
                
                @Override
                public void onError() {
                    Logger.error("PurchaseProcessor", "invokeIABComplete called onError");
                    onComplete.onFinished();
                }

                @Override
                public void onCreditFail() {
                    Logger.error("PurchaseProcessor", "invokeIABComplete called onCreditFail");
                    onComplete.onFinished();
                }
                @Override
                public void onCancel() {
                    Logger.debug("PurchaseProcessor", "invokeIABComplete called onCancel");
                    onComplete.onFinished();
                }
                @Override
                public void onRetry() {
                    onComplete.onFinished();
                }
            });        
        }

    }

}
