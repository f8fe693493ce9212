package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Item purchase transaction API. */
@PublicAPI
public final class Purchase {

    static ConcurrentHashMap<String, DebitTransaction> pendingPurchases = new ConcurrentHashMap<String, DebitTransaction>();
    
    @PrivateAPI
    public static class __private {

        /**
         * Interface required for callbacks for Purchase.createTransaction().
         */
        @PrivateAPI
        public static interface ICreateTransactionCallback { 
            
            /**
             * Callback function definition for Purchase.createTransaction().
             *
             * @param status      the result status of the callback.
             * @param error       the error that occurred.
             * @param transaction the {@link Transaction} created for this purchase.
             */
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction); 
        }
        
        /**
         * Not supported; the callback always receives an error with COMMON_APIMETHOD_NOT_SUPPORTED.
         * 
         * @param activity      the parent activity.
         * @param item          the virtual item to purchase.
         * @param quantity      the quantity of the item to purchase.
         * @param storeName     the store name.
         * @param callback      the callback method to be called when the function completes.
         */
        public static void createTransaction(Activity activity, ItemData item, int quantity, String storeName,
                __private.ICreateTransactionCallback callback) {  
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
        }
         
        /**
         * Interface required for callbacks for continueTransaction. 
         */
        @PrivateAPI
        public static interface IContinueTransactionCallback { 
            /**
             * Callback function definition for Purchase.continueTransaction.
             *
             * @param status the CancelableAPIStatus result of the callback.
             * @param error the error that occurred.
             * @param transaction the Transaction that was continued
             */
            public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);        
        }
    
        
        /**
         * Not supported; the callback always receives an error with COMMON_APIMETHOD_NOT_SUPPORTED.
         *  
         * @param activity - the activity that initiated the transaction
         * @param transaction - the in-progress transaction
         * @param callback - method to call when the continueTransaction is complete
        */
        public static void continueTransaction(Activity activity, Transaction transaction, 
                IContinueTransactionCallback callback) {
            callback.onComplete(CancelableAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
        }
        
        /**
         * Interface required for callbacks for Purchase.cancelTransaction().
         */
        @PrivateAPI
        public static interface ICancelTransactionCallback { 
    
            /**
             *  Callback function definition for Purchase.cancelTransaction().
             *
             *  @param status       the SimpleAPIStatus result of the callback.
             *  @param error        the error that occurred.
             *  @param transaction  the {@link Transaction} that has been canceled.
             */
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
        }
        
        /**
         * Not supported; the callback always receives an error with COMMON_APIMETHOD_NOT_SUPPORTED.
         * 
         * @param transaction   the transaction to cancel.
         * @param callback      the callback to be called when the call completes.
         */
        public static void cancelTransaction(Transaction transaction, ICancelTransactionCallback callback){
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
        }
    
        /**
         * Interface required for callbacks for Purchase.getTransaction().
         */ 
        @PrivateAPI
        public static interface IGetTransactionCallback { 
            
            /**
             * Callback function definition for Purchase.getTransaction().
             *
             * @param status      the result status from the callback.
             * @param error       the error that occurred.
             * @param transaction the {@link Transaction} retrieved.
             */            
            public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
        }
        /**
         * Not supported; the callback always receives an error with COMMON_APIMETHOD_NOT_SUPPORTED.
         * 
         * @param txnId     the transaction id to retrieve.
         * @param callback  the callback to be called when the call completes.
         */
        public static void getTransaction(String txnId, IGetTransactionCallback callback){
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
        }
        
        /**
         * Not supported; the callback always receives an error with COMMON_APIMETHOD_NOT_SUPPORTED.
         */
        public static void getUnfinishedItemTransactions(IGetUnfinishedItemTransactionsCallback callback) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
        }
    
        @PrivateAPI
        public static interface IGetUnfinishedItemTransactionsCallback {
            public void onComplete(SimpleAPIStatus status, Error error, List<Transaction> transactions);        
        }
        
        /**
         * Interface required for callbacks for Purchase.openTransaction(). 
         */
        @PrivateAPI
        public static interface IOpenTransactionCallback { 
            
            /**
             *
             * Callback function definition for Purchase.openTransaction().
             * 
             * @param status      the result status from the callback.
             * @param error       the error that occurred.
             * @param transaction the transaction that was opened.
             */
            public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus status,
                    com.ralnevan.global.android.lang.Error error, Transaction transaction);
        }
        
        /**
         * Not supported; the callback always receives an error with COMMON_APIMETHOD_NOT_SUPPORTED.
         * 
         * @param transaction the transaction to open.
         * @param callback    the callback to be called when the call completes.
         */
        public static void openTransaction(Transaction transaction, IOpenTransactionCallback callback){
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
        }
    
        /**
         * Interface required for callbacks for Purchase.closeTransaction. 
         */
        @PrivateAPI
        public static interface ICloseTransactionCallback { 
            /**
             * Callback function definition for Purchase.closeTransaction().
             * 
             * @param status      the result status from the callback.
             * @param error       the error that occurred.
             * @param transaction the transaction that was closed.
             */
            public void onComplete(com.ralnevan.global.android.lang.SimpleAPIStatus status,
                    com.ralnevan.global.android.lang.Error error, Transaction transaction);
        }
        
        /**
         * Not supported; the callback always receives an error with COMMON_APIMETHOD_NOT_SUPPORTED.
         * 
         * @param transaction  the transaction to close.
         * @param statsId      the transaction tracking id.
         * @param callback     the callback to be called when the call completes.
         */
        public static void closeTransaction(Transaction transaction, String statsId, ICloseTransactionCallback callback){
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_NOT_SUPPORTED), null);
        }
    
        /**
         * Interface required for callbacks for Purchase.getPendingTransactions().
         */
        @PrivateAPI
        public static interface IGetPendingTransactionsCallback { 
            
            /**
             * Callback function definition for Purchase.getPendingTransactions().
             * 
             * @param status the result status from the callback.
             * @param error the error that occurred.
             * @param transactionIds the list of pending transaction ids.
             */
            public void onComplete(SimpleAPIStatus status, Error error, List<String> transactionIds);
        };
        
    }
}
