/*
 * Turns signed purchase JSON into purchase records, decodes each record's developer payload, and
 * hands every result to a callback. Parsing happens in a fresh instance per call, so the nonce
 * bookkeeping fields only live for one parse; the one shared state is the static verifiedStates
 * map on PurchaseData. verifyAndDispatch drives parsing and dispatch, and verifyPurchases wraps it
 * with a callback that collects PurchaseEntry objects into a list. Control runs in one thread:
 * parse, decode each payload, then call back, all before the static method returns.
 */
package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.PayloadTranscoder;
import com.ralnevan.global.android.logging.DecodedPayload;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both static entry points build a new instance, so per-instance fields are never shared between
 * calls.
 */
public final class PurchaseVerifier implements PurchaseObserver {
	
	/**
	 * Pairs one parsed purchase with the payload string and credit item decoded from its developer
	 * payload.
	 */
	public static final class PurchaseEntry
	{
		public PurchaseEntry(PurchaseData data, String payload, BankCreditItem item)
		{
			this.purchase = data;
			this.payload = payload;
			this.item = item;
		}
		
		public final PurchaseData getPurchase()
		{
			return this.purchase;
		}
		
		public final String getPayload()
		{
			return this.payload;
		}
		
		public final BankCreditItem getItem()
		{
			return this.item;
		}
		
		private PurchaseData purchase;
		private String payload;
		private BankCreditItem item;
	}
	
	/**
	 * One transaction from the signed data; notificationId and developerPayload may be null when
	 * their keys are absent, orderId defaults to an empty string.
	 */
	public static final class PurchaseData {
        public PurchaseData(Consts.PurchaseState state, String notifyId, String productId,
                 String orderId, long purchaseTime, String payload) {
            this.state = state;
        	this.notificationId = notifyId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = payload;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof PurchaseData)) {
                return false;
            }

            PurchaseData other = (PurchaseData) o;

            // State is compared by identity because it is an enum constant; the other fields need
            // every one to match for equality.
            return ((o instanceof PurchaseData) && (this.state == other.state) &&
					(this.notificationId.equals(other.notificationId)) &&
                    this.productId.equals(other.productId) &&
                    (this.orderId.equals(other.orderId)) &&
                    (this.purchaseTime == other.purchaseTime) &&
                    this.developerPayload.equals(other.developerPayload));
        }
        
        public Consts.PurchaseState state;
        public String notificationId;
        public String productId;
        public String orderId;
        public long purchaseTime;
        public String developerPayload;
        
        /**
         * Static and concurrent, so the map is shared by every instance and thread in the process,
         * keyed by PurchaseData.
         */
        public static ConcurrentHashMap<PurchaseData, VerifiedPurchaseState> verifiedStates =
        	new ConcurrentHashMap<PurchaseData, VerifiedPurchaseState>();
    }
	
	/**
	 * Each constant carries a numeric code equal to its declaration position, 0 through 3.
	 */
	public enum VerifiedPurchaseState {
		SUCCESS(0),
		FAIL(1),
	    INVALID_PAYMENT(2),
	    ERROR(3);
	    
		VerifiedPurchaseState(int state)
		{
			this.state = state;
		}
		int state;
	}
	
	private static final String TAG = "PurchaseVerifier";
	
	private final SecureRandom secureRandom = new SecureRandom();
	private Stack<Long> nonces = new Stack<Long>();
	private Random random = new Random(new Date().getTime());
	
	protected HashSet<Long> seenNonces = new HashSet<Long>();
	
	/**
	 * Returns null for null or empty input, for an unparsable top-level object, or when any single
	 * transaction fails to parse, so one bad element drops the whole batch.
	 */
	private ArrayList<PurchaseData> parseSignedData(String data) {
		if(data == null || data == "" || data.length() == 0)
		{
			com.ralnevan.global.android.logging.Logger.error(TAG, "data is null" );	
			return null;
		}
		
	    com.ralnevan.global.android.logging.Logger.info(TAG, "signedData: " + data );

        // Parse signedData
        JSONObject jObject;
        JSONArray jTransactionsArray = null;
        int numTransactions = 0;
        long nonce = 0L;
        try {
            jObject = new JSONObject(data);

            // The nonce is read only in debug builds; otherwise it stays 0.
            if( Consts.DEBUG )
            {
	            nonce = jObject.optLong("nonce");
				com.ralnevan.global.android.logging.Logger.debug(TAG, "nonce: " + nonce);
            }
            jTransactionsArray = jObject.optJSONArray("orders");

            // The data holds either an array of orders or a single transaction.
            if (jTransactionsArray != null) {
                // For {"orders":[{...},{...}]} the count is 2; an "orders" array of length 0 gives
                // an empty, non-null list.
                numTransactions = jTransactionsArray.length();
            } else {
                // Without an "orders" array the top-level object itself is treated as the one
                // transaction.
                numTransactions = 1;
            }
            if( Consts.DEBUG )
            {
            	com.ralnevan.global.android.logging.Logger.debug(TAG, "numTransactions: " + numTransactions);
            }

        } catch (JSONException e) {
        	com.ralnevan.global.android.logging.Logger.warn(TAG, "Signed data decode error", e);
            return null;
        }
        
        ArrayList<PurchaseData> purchases = new ArrayList<PurchaseData>();
        
        
        for (int i = 0; i < numTransactions; i++) {
            try {
            	if( Consts.DEBUG ) com.ralnevan.global.android.logging.Logger.debug(TAG, "Transaction:# " + i);
                JSONObject jElement;
                if( jTransactionsArray == null )
                    jElement = jObject;
                else
                    jElement = jTransactionsArray.getJSONObject(i);

                // purchaseState holds the ordinal of PURCHASED, CANCELED or REFUNDED.
                int response = jElement.getInt("purchaseState");
                if( Consts.DEBUG ) com.ralnevan.global.android.logging.Logger.debug(TAG, "  response: " + response);
                // An ordinal outside 0..2, for example 7, maps to CANCELED rather than throwing.
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);

                String notifiedId = null;
                if (jElement.has("notificationId")) {
                    notifiedId = jElement.getString("notificationId");
                }
                // productId, packageName and purchaseTime are required: a missing key throws
                // JSONException and the method returns null; packageName is only logged.
                String productId = jElement.getString("productId");
                String packageName = jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");

                String developerPayload = null;
                // optString with a null fallback keeps the payload null if the stored value is
                // JSON null.
                if (jElement.has("developerPayload")) {
                    developerPayload = jElement.optString("developerPayload", null);
                }

                if( Consts.DEBUG )
                {
	            	com.ralnevan.global.android.logging.Logger.debug(TAG, "  productId: " + productId);
	                com.ralnevan.global.android.logging.Logger.debug(TAG, "  packageName: " + packageName);
	                com.ralnevan.global.android.logging.Logger.debug(TAG, "  purchaseTime: " + purchaseTime);
	                com.ralnevan.global.android.logging.Logger.debug(TAG, "  orderId: " + orderId);
	                com.ralnevan.global.android.logging.Logger.debug(TAG, "  notifyId: " + notifiedId);
	                com.ralnevan.global.android.logging.Logger.debug(TAG, "  developerPayload: " + developerPayload);
                }
                
                PurchaseData purchaseData = new PurchaseData(purchaseState,
                										notifiedId,
														productId,
                										orderId,
                										purchaseTime,
                										developerPayload);
                
                purchases.add(purchaseData);
                
            } catch (JSONException e) {
            	com.ralnevan.global.android.logging.Logger.warn(TAG, "JSON exception: ", e);
                return null;
            }
        }
		
        // Only debug builds read the nonce, so only they remove it from seenNonces.
        if( Consts.DEBUG )
        {
	        // purge seen nonces
	        seenNonces.remove(nonce);
        }

        return purchases;
	}
	
	/**
	 * Returns true when at least one parsed purchase was passed to the callback; false when
	 * parsing yields null or an empty list. Callbacks run synchronously, in the order the
	 * transactions appear in the data.
	 */
	public static boolean verifyAndDispatch(String data, PurchaseCallback purchaseCallback) {
        PurchaseVerifier verifier = new PurchaseVerifier();
        
		boolean anyVerifiedPurchases = false;
		
    	ArrayList<PurchaseData> purchases = verifier.parseSignedData(data);
    	if (purchases != null)  {
	        for( PurchaseData purchaseData : purchases)
	        {	
		        PayloadTranscoder p = new PayloadTranscoder();
		        // The decoded payload's fields are cast to String and BankCreditItem, so the
		        // transcoder must produce those types or the cast throws ClassCastException.
		        DecodedPayload payload = p.decodePayload(purchaseData.developerPayload);
		        // The flag is set for every parsed purchase; this method applies no further check
		        // before dispatch.
		        anyVerifiedPurchases = true;
		        
		        purchaseCallback.onPurchase(purchaseData, (String) payload.developerPayload, (BankCreditItem) payload.item);
	        }
    	}
    	else
    	{
    		com.ralnevan.global.android.logging.Logger.info(TAG, "purchases is null" );
    	}

        return anyVerifiedPurchases;
	}
	public interface PurchaseCallback
	{
		public void onPurchase(PurchaseData data,
								String developerPayload,
								BankCreditItem creditItem);
	}

	/**
	 * Works because the callback runs before verifyAndDispatch returns; failed parsing yields an
	 * empty list, never null.
	 */
	public static List<PurchaseEntry> verifyPurchases(String data){
        final ArrayList<PurchaseEntry> entries = new ArrayList<PurchaseEntry>();
		PurchaseVerifier.verifyAndDispatch(data, new PurchaseCallback() {
			@Override
			public void onPurchase(PurchaseData data, String developerPayload,
					BankCreditItem creditItem) {
				entries.add(new PurchaseEntry(data, developerPayload, creditItem));
			}
			
		});
		return entries;
	}
}
