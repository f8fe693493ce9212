/*
 * Turns each bank call into a named analytics event and sends it through the event session that
 * RalnevanState holds at the moment of the call. Most methods go through the private
 * report(String, Object...), which builds a BankEvent from the common fields, the payload JSON and
 * the method's own key/value pairs, then hands it to the static report(AnalyticsEvent). That
 * static method, also called directly by reportMobaIabAckValid, drops the event with a warning
 * when there is no session and logs send failures instead of throwing them. The visit id is read
 * when each event is built, so startVisit affects only later events.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.AnalyticsEvent;
import com.ralnevan.android.analytics.internal.IEventReporterSession;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.logging.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the bank's events to the SDK's event session. Each event is named after its method,
 * upper-cased and without "report" (reportIapShow sends "IAPSHOW"); its payload holds the store
 * visit id, the manager's transaction id, the desktop and replay flags, the JSON given to
 * setPayloadJson and the method's values. A manager is one store visit from start to stop.
 */
public class BankAnalyticsManager implements IBankAnalyticsManager {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "BankAnalyticsManager";

    /**
     * Sent as "desktop" in every event built by the name-based report; fixed for the manager's
     * life.
     */
    private final boolean desktop;
    /**
     * Sent as "txnid". It is null when the two-argument constructor is used, and then the key is
     * left out, because org.json's put with a null value removes the key instead of storing it.
     */
    private final String transactionId;
    private final boolean replay;
    /**
     * The constructor calls startVisit, so this is never null once the manager exists.
     */
    private String storVisitId;
    /**
     * Transient, so it is not kept if the manager is serialized. The reference itself is stored,
     * so later changes to that JSONObject show up in later events.
     */
    private transient JSONObject payloadJson;

    public BankAnalyticsManager(boolean isDesktop, boolean isReplay) {
        // Delegates with a null transaction id, so events from this manager carry no "txnid".
        this(isDesktop, null, isReplay);
    }

    public BankAnalyticsManager(boolean isDesktop, String transactionId, boolean isReplay) {
        this.desktop = isDesktop;
        this.transactionId = transactionId;
        this.replay = isReplay;
        // Gives the manager a visit id before any report, so events sent before start() still
        // carry one.
        startVisit();
    }

    /** The bank is shown: a new store visit begins. */
    @Override
    public void start() {
        // The new id has to be set before IAPSHOW is sent, so the show event carries the new
        // visit's id and not the previous one's.
        startVisit();
        reportIapShow();
    }

    /** The bank is closed. */
    @Override
    public void stop() {
        // Unlike start(), this keeps the current visit id, so IAPCLOSE carries the same id as the
        // IAPSHOW of that visit.
        reportIapClose();
    }

    @Override
    public boolean isReplay() {
        return replay;
    }

    @Override
    public void setPayloadJson(JSONObject payload) {
        this.payloadJson = payload;
    }

    @Override
    public String getStorVisitId() {
        return storVisitId;
    }

    @Override
    public void startVisit() {
        // A fresh random id on each call; events already sent keep the id they were built with.
        storVisitId = UUID.randomUUID().toString();
    }

    @Override
    public void reportMobaIabAckValid(String orderId, Date orderTime) {
        // This event is built by MobaIabAckValid and passed straight to the static
        // report(AnalyticsEvent), so it skips the builder that adds storvisitid, txnid, desktop,
        // replay and the payload JSON. reportMobaIabAckInvalid takes the same arguments through
        // that builder.
        report(new MobaIabAckValid(orderId, orderTime));
    }

    @Override
    public void reportIapNotifyBlgSvc(String notification_id) {
        report("IAPNOTIFYBLGSVC", "notificationid", notification_id);
    }

    @Override
    public void reportIapCheckBlg() {
        report("IAPCHECKBLG");
    }

    @Override
    public void reportIapRespCodeBlgSvc() {
        report("IAPRESPCODEBLGSVC");
    }

    @Override
    public void reportIapPurchStateBlgSvc(String state) {
        report("IAPPURCHSTATEBLGSVC", "state", state);
    }

    @Override
    public void reportIapNotify(String notification_id) {
        report("IAPNOTIFY", "notificationid", notification_id);
    }

    @Override
    public void reportIapCheckBlgRspHndlrOk() {
        report("IAPCHECKBLGRSPHNDLROK");
    }

    @Override
    public void reportIapCheckBlgRspHndlrFail(String error) {
        report("IAPCHECKBLGRSPHNDLRFAIL", "error", error);
    }

    @Override
    public void reportIapPurchStateRspHndlrOk(String state) {
        report("IAPPURCHSTATERSPHNDLROK", "state", state);
    }

    @Override
    public void reportIapPurchStateRspHndlrFail(String error) {
        report("IAPPURCHSTATERSPHNDLRFAIL", "error", error);
    }

    @Override
    public void reportIapRespCodeRspHndlrOk() {
        report("IAPRESPCODERSPHNDLROK");
    }

    @Override
    public void reportIapRespCodeRspHndlrFail(String error) {
        report("IAPRESPCODERSPHNDLRFAIL", "error", error);
    }

    @Override
    public void reportIapReqPurchRspHndlrOk() {
        report("IAPREQPURCHRSPHNDLROK");
    }

    @Override
    public void reportIapReqPurchRspHndlrFail(String error) {
        report("IAPREQPURCHRSPHNDLRFAIL", "error", error);
    }

    @Override
    public void reportIapReqPurchGooglOk(long reqId) {
        // The long is boxed and stored as a number under "reqid".
        report("IAPREQPURCHGOOGLOK", "reqid", reqId);
    }

    @Override
    public void reportIapReqPurchGooglFail(String error) {
        report("IAPREQPURCHGOOGLFAIL", "error", error);
    }

    @Override
    public void reportIapRestoreTrans(long reqId) {
        report("IAPRESTORETRANS", "reqid", reqId);
    }

    @Override
    public void reportIapPurchInfo(long reqId) {
        report("IAPPURCHINFO", "reqid", reqId);
    }

    @Override
    public void reportIapShow() {
        report("IAPSHOW");
    }

    @Override
    public void reportIapShowFail(String error) {
        report("IAPSHOWFAIL", "error", error);
    }

    @Override
    public void reportIapConfReq(long reqId) {
        report("IAPCONFREQ", "reqid", reqId);
    }

    @Override
    public void reportIapIntentShow() {
        report("IAPINTENTSHOW");
    }

    @Override
    public void reportIapInterest(BankCreditItem item) {
        // A null item gives a null sku, so the event is sent without an "sku" key.
        report("IAPINTEREST", "sku", sku(item));
    }

    @Override
    public void reportIapIntentCncl(BankCreditItem item) {
        report("IAPINTENTCNCL", "sku", sku(item));
    }

    @Override
    public void reportIapIntentOk(BankCreditItem item) {
        report("IAPINTENTOK", "sku", sku(item));
    }

    @Override
    public void reportIapIntentShowFail(String error) {
        report("IAPINTENTSHOWFAIL", "error", error);
    }

    @Override
    public void reportIapSuccess(BankCreditItem item) {
        report("IAPSUCCESS", "sku", sku(item));
    }

    @Override
    public void reportIapFail(BankCreditItem item) {
        report("IAPFAIL", "sku", sku(item));
    }

    @Override
    public void reportIapClose() {
        report("IAPCLOSE");
    }

    @Override
    public void reportIapRespCode(long reqId, int respCode) {
        // Two pairs: for reqId 7 and respCode 0 the payload gains reqid 7 and respcode 0 after the
        // common fields.
        report("IAPRESPCODE", "reqid", reqId, "respcode", respCode);
    }

    @Override
    public void reportIapPurchState(String orderId, String productId, String purchState) {
        report("IAPPURCHSTATE", "orderid", orderId, "productid", productId, "purchstate", purchState);
    }

    @Override
    public void reportReceiptReceived() {
        report("RECEIPTRECEIVED");
    }

    @Override
    public void reportReceiptSent() {
        report("RECEIPTSENT");
    }

    @Override
    public void reportMobaForwardedTxn() {
        report("MOBAFORWARDEDTXN");
    }

    @Override
    public void reportMobaForwardedTxn2() {
        report("MOBAFORWARDEDTXN2");
    }

    @Override
    public void reportMobaForwardedTxnOk() {
        report("MOBAFORWARDEDTXNOK");
    }

    @Override
    public void reportMobaIap2Ok() {
        report("MOBAIAP2OK");
    }

    @Override
    public void reportMobaIap2Failed(String error) {
        report("MOBAIAP2FAILED", "error", error);
    }

    @Override
    public void reportMobaCreditFailed(String error) {
        report("MOBACREDITFAILED", "error", error);
    }

    @Override
    public void reportIapReqPurch(String itemId) {
        report("IAPREQPURCH", "itemid", itemId);
    }

    @Override
    public void reportIapReqPurchAnd2PostOk() {
        report("IAPREQPURCHAND2POSTOK");
    }

    @Override
    public void reportIapReqPurchAnd2PostFail(String error) {
        report("IAPREQPURCHAND2POSTFAIL", "error", error);
    }

    @Override
    public void reportIapReqPurchAnd2PreOk() {
        report("IAPREQPURCHAND2PREOK");
    }

    @Override
    public void reportIapReqPurchAnd2PreFail(String error) {
        report("IAPREQPURCHAND2PREFAIL", "error", error);
    }

    @Override
    public void reportIabConsumeStart(String transId) {
        report("IABCONSUMESTART", "transid", transId);
    }

    @Override
    public void reportIabConsumeSuccess(String transId) {
        report("IABCONSUMESUCCESS", "transid", transId);
    }

    @Override
    public void reportIabConsumeFail(String transId) {
        report("IABCONSUMEFAIL", "transid", transId);
    }

    @Override
    public void reportNgIabReceived(String itemId, Date purchaseTime) {
        // Sends the purchase time as milliseconds since the epoch; purchaseTime must be non-null,
        // since getTime is called before any event is built.
        report("NGIABRECEIVED", "itemid", itemId, "purchasetime", purchaseTime.getTime());
    }

    @Override
    public void reportNgNilReceipt(String purchaseToken) {
        report("NGNILRECEIPT", "purchasetoken", purchaseToken);
    }

    @Override
    public void reportNgNilReceipt2(String purchaseToken) {
        report("NGNILRECEIPT2", "purchasetoken", purchaseToken);
    }

    @Override
    public void reportMobaReceivedTxn() {
        report("MOBARECEIVEDTXN");
    }

    @Override
    public void reportMobaIabAckInvalid(String orderId, Date orderTime) {
        // Same conversion as in reportNgIabReceived: orderTime must be non-null and goes out in
        // epoch milliseconds.
        report("MOBAIABACKINVALID", "orderid", orderId, "ordertime", orderTime.getTime());
    }

    @Override
    public void reportMobaNilReceipt(String purchaseToken) {
        report("MOBANILRECEIPT", "purchasetoken", purchaseToken);
    }

    @Override
    public void reportMobaNilReceipt2(String purchaseToken) {
        report("MOBANILRECEIPT2", "purchasetoken", purchaseToken);
    }

    @Override
    public void reportMobaNilReceipt3(String purchaseToken) {
        report("MOBANILRECEIPT3", "purchasetoken", purchaseToken);
    }

    @Override
    public void reportMobaRetryTxn2() {
        report("MOBARETRYTXN2");
    }

    @Override
    public void reportCreateTransactionOk(String itemId, String transactionId) {
        report("CREATETRANSACTIONOK", "itemid", itemId, "transactionid", transactionId);
    }

    @Override
    public void reportCreateTransactionFail(String itemId, String transactionId, String errorReason) {
        // The key for the failure text varies by method: "errorreason" here and in the cancel
        // reports, "reason" in the authorize, continue, open and close failures.
        report("CREATETRANSACTIONFAIL", "itemid", itemId, "transactionid", transactionId, "errorreason", errorReason);
    }

    @Override
    public void reportAuthorizeTransactionOk(String transactionId, String receiptSource) {
        report("AUTHORIZETRANSACTIONOK", "transactionid", transactionId, "receiptsource", receiptSource);
    }

    @Override
    public void reportAuthorizeTransactionFail(String transactionId, String receiptSource, String reason) {
        report("AUTHORIZETRANSACTIONFAIL", "transactionid", transactionId, "receiptsource", receiptSource, "reason", reason);
    }

    @Override
    public void reportContinueTransactionOk(String transactionId, String receiptSource) {
        report("CONTINUETRANSACTIONOK", "transactionid", transactionId, "receiptsource", receiptSource);
    }

    @Override
    public void reportContinueTransactionFail(String transactionId, String receiptSource, String reason) {
        report("CONTINUETRANSACTIONFAIL", "transactionid", transactionId, "receiptsource", receiptSource, "reason", reason);
    }

    @Override
    public void reportCancelTransactionOk(String itemId, String transactionId) {
        report("CANCELTRANSACTIONOK", "itemid", itemId, "transactionid", transactionId);
    }

    @Override
    public void reportCancelTransactionFail(String itemId, String transactionId, String reason) {
        report("CANCELTRANSACTIONFAIL", "itemid", itemId, "transactionid", transactionId, "reason", reason);
    }

    @Override
    public void reportOpenTransactionOk(String itemId, String transactionId) {
        report("OPENTRANSACTIONOK", "itemid", itemId, "transactionid", transactionId);
    }

    @Override
    public void reportOpenTransactionFail(String itemId, String transactionId, String reason) {
        report("OPENTRANSACTIONFAIL", "itemid", itemId, "transactionid", transactionId, "reason", reason);
    }

    @Override
    public void reportCloseTransactionOk(String itemId, String transactionId) {
        report("CLOSETRANSACTIONOK", "itemid", itemId, "transactionid", transactionId);
    }

    @Override
    public void reportCloseTransactionFail(String itemId, String transactionId, String reason) {
        report("CLOSETRANSACTIONFAIL", "itemid", itemId, "transactionid", transactionId, "reason", reason);
    }

    @Override
    public void reportMobaIapIntentOk(String marketId, String paymentSdkOrder, String currencyType, String price) {
        report("MOBAIAPINTENTOK", "marketid", marketId, "paymentsdkorder", paymentSdkOrder, "currencytype", currencyType, "price", price);
    }

    @Override
    public void reportMobaIapIntentCncl(String marketId, String paymentSdkOrder, String currencyType, String price) {
        report("MOBAIAPINTENTCNCL", "marketid", marketId, "paymentsdkorder", paymentSdkOrder, "currencytype", currencyType, "price", price);
    }

    @Override
    public void reportBankRalnevanHomeBankClick() {
        report("BANKRALNEVANHOMEBANKCLICK");
    }

    @Override
    public void reportBankBalanceButtonClick() {
        report("BANKBALANCEBUTTONCLICK");
    }

    @Override
    public void reportBankNeedMobaDlgShow() {
        report("BANKNEEDMOBADLGSHOW");
    }

    @Override
    public void reportBankNeedMobaSentToBank() {
        report("BANKNEEDMOBASENTTOBANK");
    }

    @Override
    public void reportContinueTransactionCancel(String transactionId, String errorReason) {
        report("CONTINUETRANSACTIONCANCEL", "transactionid", transactionId, "errorreason", errorReason);
    }

    @Override
    public void reportContinueTransactionLocked(String transactionId) {
        report("CONTINUETRANSACTIONLOCKED", "transactionid", transactionId);
    }

    @Override
    public void reportCreateTransactionCancel(String transactionId, String errorReason) {
        report("CREATETRANSACTIONCANCEL", "transactionid", transactionId, "errorreason", errorReason);
    }

    @Override
    public void reportCreateTransactionLocked(String transactionId, BillingItem item, String inventoryType) {
        // A null item sends no "itemid"; otherwise the id is taken from the item's wrapped item.
        report("CREATETRANSACTIONLOCKED", "transactionid", transactionId, "itemid", item == null ? null : item.getItem().getId(), "inventorytype", inventoryType);
    }

    private static String sku(BankCreditItem item) {
        // Shared by the methods that take a BankCreditItem, so a null item gives a null value
        // instead of an exception.
        return item == null ? null : item.getSku();
    }

    /** Reports the event with the common payload and the given key/value pairs. */
    private void report(String name, Object... keysAndValues) {
        // The event takes the name exactly as passed; each caller writes its name out in full.
        BankEvent event = new BankEvent(name);
        try {
            // Common fields go in first, so keys from the payload JSON and then from the method's
            // pairs overwrite them when names clash. For example, a payload JSON holding "replay":
            // true makes every event report replay true whatever the constructor received.
            event.put("storvisitid", storVisitId).put("txnid", transactionId).put("desktop", desktop)
                    .put("replay", replay);
            if (payloadJson != null) {
                // Copies each top-level key of the payload JSON as it is; nested objects are added
                // as values, not merged.
                for (Iterator<String> keys = payloadJson.keys(); keys.hasNext();) {
                    String key = keys.next();
                    event.put(key, payloadJson.get(key));
                }
            }
            // Reads the arguments as key, value, key, value. With an odd count the last key has no
            // value and is skipped: for three arguments only i = 0 runs, since at i = 2 the check
            // 3 < 3 fails. Each key must be a String for the cast.
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                event.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A failed put stops the building but not the send: the event goes out with the fields
            // added before the failure.
            Logger.error(TAG, "Error creating the payload of " + name, e);
        }
        // Resolves to the static overload, because event is an AnalyticsEvent and not a String.
        report(event);
    }

    private static void report(AnalyticsEvent event) {
        // The session is looked up on every report and not kept, so each event goes to whatever
        // session RalnevanState holds at that moment.
        IEventReporterSession session = RalnevanState.getEventSession();
        if (session == null) {
            // Without a session the event is dropped, not queued; this warning is its only record.
            Logger.warn(TAG, "No event session; event " + event.getEventId() + " not reported");
            return;
        }
        try {
            session.report(event);
        } catch (IEventReporter.EventReportException e) {
            // Send failures stop here as a warning, so callers of the report methods never see
            // them.
            Logger.warn(TAG, "Error reporting event " + event.getEventId(), e);
        }
    }

    /**
     * Gives this class write access to the event's inherited payload through put. put returns that
     * payload JSONObject, so report can chain further puts on it.
     */
    private static final class BankEvent extends AnalyticsEvent {
        BankEvent(String name) {
            super(name);
        }

        JSONObject put(String key, Object value) throws JSONException {
            return payload.put(key, value);
        }
    }
}
