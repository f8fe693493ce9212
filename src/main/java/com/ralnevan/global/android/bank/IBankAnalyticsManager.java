/*
 * Declares the analytics sink used across the bank code, with one report method per event in the
 * purchase, receipt, transaction and bank-UI flows, plus start, stop, visit and payload hooks. The
 * interface extends Serializable, so implementations must be serializable too. Shown callers are
 * the debit shards and FailedTransactionManager. The nested MobaIabAckValid event builds its
 * payload from an order id and a timestamp formatted as "yyyy-MM-dd HH:mm:ss" in the US locale.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.logging.Logger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@PrivateAPI
public interface IBankAnalyticsManager extends Serializable {
    public void start();

    public void stop();

    public boolean isReplay();

    public void setPayloadJson(JSONObject payload);

    public void reportIapNotifyBlgSvc(String notification_id);

    public void reportIapCheckBlg();

    public void reportIapRespCodeBlgSvc();

    public void reportIapPurchStateBlgSvc(String state);

    public void reportIapNotify(String notification_id);

    public void reportIapCheckBlgRspHndlrOk();

    public void reportIapCheckBlgRspHndlrFail(String error);

    public void reportIapPurchStateRspHndlrOk(String state);

    public void reportIapPurchStateRspHndlrFail(String error);

    public void reportIapRespCodeRspHndlrOk();

    public void reportIapRespCodeRspHndlrFail(String error);

    public void reportIapReqPurchRspHndlrOk();

    public void reportIapReqPurchRspHndlrFail(String error);

    /**
     * The Ok variant takes the request id as a long; the Fail variant takes an error string.
     */
    public void reportIapReqPurchGooglOk(long reqId);

    public void reportIapReqPurchGooglFail(String error);

    public void reportIapRestoreTrans(long reqId);

    public void reportIapPurchInfo(long reqId);

    public void reportIapShow();

    public void reportIapShowFail(String error);

    public void reportIapConfReq(long reqId);

    public void reportIapIntentShow();

    public void reportIapInterest(BankCreditItem item);

    public void reportIapIntentCncl(BankCreditItem item);

    public void reportIapIntentOk(BankCreditItem item);

    public void reportIapIntentShowFail(String error);

    public void reportIapSuccess(BankCreditItem item);

    public void reportIapFail(BankCreditItem item);

    public void reportIapClose();

    /**
     * Carries the numeric response code together with the request id.
     */
    public void reportIapRespCode(long reqId, int respCode);

    public void reportIapPurchState(String orderId, String productId, String purchState);

    public void reportReceiptReceived();

    public void reportReceiptSent();

    public void reportMobaForwardedTxn();

    public void reportMobaForwardedTxn2();

    public void reportMobaForwardedTxnOk();

    public void reportMobaIap2Ok();

    public void reportMobaIap2Failed(String error);

    public void reportMobaCreditFailed(String error);

    public void reportIapReqPurch(String itemId);

    public void reportIapReqPurchAnd2PostOk();

    public void reportIapReqPurchAnd2PostFail(String error);

    public void reportIapReqPurchAnd2PreOk();

    public void reportIapReqPurchAnd2PreFail(String error);

    public void reportIabConsumeStart(String transId);

    public void reportIabConsumeSuccess(String transId);

    public void reportIabConsumeFail(String transId);

    /**
     * The purchase time is passed as a Date.
     */
    public void reportNgIabReceived(String itemId, Date purchaseTime);

    public void reportNgNilReceipt(String purchaseToken);

    public void reportNgNilReceipt2(String purchaseToken);

    /**
     * FailedTransactionManager.storeFailedTransaction calls this before each write.
     */
    public void reportMobaReceivedTxn();

    public void reportMobaIabAckValid(String orderId, Date orderTime);

    public void reportMobaIabAckInvalid(String orderId, Date orderTime);

    public void reportMobaNilReceipt(String purchaseToken);

    public void reportMobaNilReceipt2(String purchaseToken);

    public void reportMobaNilReceipt3(String purchaseToken);

    public void reportMobaRetryTxn2();

    /**
     * Create, authorize, continue, cancel, open and close each come as an Ok and Fail pair, and
     * the Fail variant adds a reason string.
     */
    public void reportCreateTransactionOk(String itemId, String transactionId);

    public void reportCreateTransactionFail(String itemId, String transactionId, String errorReason);

    public void reportAuthorizeTransactionOk(String transactionId, String receiptSource);

    public void reportAuthorizeTransactionFail(String transactionId, String receiptSource, String reason);

    public void reportContinueTransactionOk(String transactionId, String receiptSource);

    public void reportContinueTransactionFail(String transactionId, String receiptSource, String reason);

    public void reportCancelTransactionOk(String itemId, String transactionId);

    public void reportCancelTransactionFail(String itemId, String transactionId, String reason);

    public void reportOpenTransactionOk(String itemId, String transactionId);

    public void reportOpenTransactionFail(String itemId, String transactionId, String reason);

    public void reportCloseTransactionOk(String itemId, String transactionId);

    public void reportCloseTransactionFail(String itemId, String transactionId, String reason);

    /**
     * DebitCreateTransactionShard passes "Ralnevan", the item id, "Mobacoin" and the total price as
     * a decimal string, e.g. "150".
     */
    public void reportMobaIapIntentOk(String marketId, String paymentSdkOrder, String currencyType, String price);

    /**
     * DebitCreateTransactionShard calls this from the confirm dialog's cancel button, with the
     * same arguments as the Ok report.
     */
    public void reportMobaIapIntentCncl(String marketId, String paymentSdkOrder, String currencyType, String price);

    public void reportBankRalnevanHomeBankClick();

    public void reportBankBalanceButtonClick();

    /**
     * showNoMobaCoinDialog reports this before checking whether the activity is finishing, so it
     * also counts cases where nothing is shown.
     */
    public void reportBankNeedMobaDlgShow();

    public void reportBankNeedMobaSentToBank();

    public void reportContinueTransactionCancel(String transactionId, String errorReason);

    public void reportContinueTransactionLocked(String transactionId);

    public void reportCreateTransactionCancel(String transactionId, String errorReason);

    /**
     * Unlike the other create reports, this one takes the BillingItem itself and an inventory
     * type.
     */
    public void reportCreateTransactionLocked(String transactionId, BillingItem item, String inventoryType);

    @PrivateAPI
    class MobaIabAckValid extends AnalyticsEvent {
        /**
         * SimpleDateFormat is not thread-safe, so this shared instance is used only inside a
         * synchronized block.
         */
        private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        public MobaIabAckValid(String orderid, Date orderts) {
            super("MOBAIABACKVALID");
            try {
                String formattedOrderTs;
                synchronized (DATE_FORMAT) {
                    formattedOrderTs = DATE_FORMAT.format(orderts);
                }
                // Assigns the payload field inherited from AnalyticsEvent. On JSONException the
                // field keeps whatever value the superclass constructor left in it.
                payload = new JSONObject().put("orderid", orderid).put("orderts", formattedOrderTs);
            } catch (JSONException e) {
                Logger.error("MobaIabAckValid", "Error creating JSONObject");
                e.printStackTrace();
            }
        }
    }

    public String getStorVisitId();

    public void startVisit();
}
