package com.ralnevan.global.android.bank;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Debit API provides a way for game developers to accept payment from Ralnevan users through Ralnevan Debit. </br>
 *
 * The flow for making payment may involve several steps and users' input: authentication, purchase confirmation, and
 * prompting of Buy More Coins flow if needed. This process is assisted by Ralnevan. In most cases, game developers just
 * call {@link Debit#createTransaction(Activity, BillingItem, String, OnProcessTransactionWithDialogComplete)} to
 * complete the process, and Ralnevan will pop throbber and dialogs to asst the user through the flow. </br>
 *
 * However, when a user requests virtual currency while playing, an authenticated Ralnevan session is required to check
 * his/her balance and request a transaction. If the user isn't already signed in at the time, Ralnevan launches a dialog
 * and asks the user to sign in. </br>
 */
@PublicAPI
public final class Debit {
    /**
     * @hide
     */
    public static interface TransactionIdCallback {
        /**
         * Called with the transaction id as a string, not a Transaction object.
         */
        public void onSuccess2(String transaction);

        public void onError2(Error error);
    }
    
    /**
     * @hide
     */
    @PrivateAPI
    public static class __private {
        /**
         * @hide
         */
        @PrivateAPI
        public interface IGetBalanceCallback {
            /**
             * Reports the balance together with the currency name and the regional currency code
             * in one callback.
             */
            void onComplete3(SimpleAPIStatus status, Error err, int balance, String currencyName, String regionalCurrencyCode);
        }

        /**
         * Has its own field, separate from Debit.implementation; setImplementation here assigns
         * only this one.
         */
        private static DebitService.BalanceProvider implementation;

        static {
            // This is Debit.loadImplementation. The same class lookup also runs from Debit's own
            // static block.
            loadImplementation();
        }

        /**
         * Package-private, so only code in this package can install the balance provider.
         */
        static void setImplementation(DebitService.BalanceProvider impl) {
            Debit.__private.implementation = impl;
        }
        
        /**
         * Attempt to retrieve the current balance of the virtual currency for the authenticated user.
         * 
         * @param callback {@link IGetBalanceCallback} When the method completes an instance of {@link SimpleAPIStatus} will describe the outcome of the attempted operation. </br>
         * {@link SimpleAPIStatus#success} Indicates the operation was successful, and the result parameter will be populated.  </br>
         * {@link SimpleAPIStatus#error} Indicates there was an error performing the requested operation, and the error parameter will be populated.
         */
        public static void getBalance(IGetBalanceCallback callback) {
            // Throws NullPointerException if no provider was installed through setImplementation
            // before this call.
            implementation.getBalance(callback);
        }
    }

    /**
     * Every public Debit call forwards here, so the field must be set before any of them runs.
     * While it is null, each call throws NullPointerException.
     */
    private static DebitService implementation;

    static {
        // Runs once, when the class is initialized, before any static method can be called.
        loadImplementation();
    }

    /**
     * Class.forName initializes the named class. This method never assigns implementation itself,
     * so the field changes only through setImplementation.
     */
    static void loadImplementation() {
        try {
            Class.forName("com.ralnevan.global.android.bank.DebitImpl");
        } catch (ClassNotFoundException e) {
            // A missing class is only logged at warn level, so the failure shows up later as a
            // null implementation.
            Logger.warn("Debit", "Not implemented", e);
        }
    }

    static void setImplementation(DebitService service) {
        Debit.implementation = service;
    }

    /**
     * A callback which will be invoked when a Transactions request is finished. </br>
     * User may call
     * {@link Debit#continueTransaction(Activity, Transaction, IContinueTransactionCallback)}
     * to use a transaction.
     */
    @PublicAPI
    public interface IGetTransactionCallback {

        /**
         * Completion handler of Debit.getTransaction.
         * 
         * @param status {@link SimpleAPIStatus} indicating the result of the call
         * @param err {@link Error} occurred.
         * @param transaction {@link Transaction} created by the request. If failed, transaction will be null.
         */
        void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);

    }

    /**
     * A callback which will be invoked when an Authorize request is finished.
     */
    @PublicAPI
    public interface IContinueTransactionCallback {

        /**
         * Completion handler of Debit.continueTransaction.
         * 
         * @param status {@link CancelableAPIStatus} indicating the result of the call
         * @param error {@link Error} occurred.
         * @param transaction {@link Transaction} with the requested transaction details
         */
        void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);

    }

    /**
     * @hide
     */
    @PrivateAPI
    public interface ICreateTransactionForItemCallback {
        void onComplete2(CancelableAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * A callback which will be invoked when a Create + Authorize request is finished.
     */
    @PublicAPI
    public interface ICreateTransactionCallback {

        /**
         * Completion handler of Debit.createTransaction
         * 
         * @param status {@link CancelableAPIStatus} indicating the result of the call
         * @param error {@link Error} occurred.
         * @param transaction {@link Transaction} with the user transaction details
         */
        void onComplete(CancelableAPIStatus status, Error error, Transaction transaction);

    }

    /**
     * A callback which will be invoked when a getPendingTransactions request is finished.
     * 
     */
	@PublicAPI
	public interface IGetPendingTransactionsCallback {
		/**
		 * Completion handler for getPendingTransactions
		 * 
		 * @param status {@link SimpleAPIStatus} indicating the result of the call
		 * @param err {@link Error} occurred.
         * @param transactionIDs A List of Transaction IDs. Returns null if an error occurred. 
		 */
	    void onComplete(SimpleAPIStatus status, Error err, List<String> transactionIDs);
	}

	/**
     * A callback which will be invoked when a Open request is finished.
     */
    @PublicAPI
    public interface IOpenTransactionCallback {

        /**
         * Completion handler of Debit.openTransaction.
         * 
         * @param status {@link SimpleAPIStatus} indicating the result of the call
         * @param error {@link Error} occurred.
         * @param transaction {@link Transaction} with the user transaction details
         */
        void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

    /**
     * A callback which will be invoked when a Cancel request is finished.
     */
    @PublicAPI
    public interface ICancelTransactionCallback {

        /**
         * Completion handler of Debit.cancelTransaction.
         * 
         * @param status {@link SimpleAPIStatus} indicating the result of the call
         * @param err {@link Error} occurred.
         * @param transaction the transaction associated with this Ralnevan session, null in error cases
         */
        void onComplete(SimpleAPIStatus status, Error err, Transaction transaction);
    }

    /**
     * A callback which will be invoked when a Close request is finished.
     */
    @PublicAPI
    public interface ICloseTransactionCallback {
        /**
         * Completion handler of Debit.closeTransaction.
         * 
         * @param status {@link SimpleAPIStatus} indicating the result of the call
         * @param error {@link Error} occurred.
         * @param transaction {@link Transaction} with the user transaction details
         */
        void onComplete(SimpleAPIStatus status, Error error, Transaction transaction);
    }

	/**
	 * @NoApiReference
	 * @hide
	 */
	@PublicAPI
	public interface OnGetTransactionIdsComplete {
		/**
		 * This callback is invoked when successful in retrieving Java ArrayList of pending transaction IDs
		 * 
		 * @param transactionIDs
		 */
		public void onSuccess(ArrayList<String> transactionIDs);

		/**
		 * This callback is invoked when failed to retrieve a Java ArrayList of pending transaction IDs.
		 * 
		 * @param err
		 *            The cause of error
		 */
		public void onError(Error err);
	}

	/**
	 * @NoApiReference
	 * @hide
	 */
	@PublicAPI
	public interface OnProcessTransactionComplete {

		/**
		 * This callback is invoked when the transaction request succeeds.
		 * 
		 * @param transaction
		 */
		public void onSuccess(Transaction transaction);

		/**
		 * This callback is invoked when a non-RalnevanError is triggered on the Ralnevan Platform level.
		 * 
		 * @param err
		 *            The cause of failure.
		 */
		public void onError(Error err);
	}

	/**
     * @hide
     */
    @PublicAPI
    public interface OnProcessTransactionWithDialogComplete {
        /**
         * This callback is invoked when transaction is successful.
         * 
         * @param transaction The transaction which is processed
         */
        public void onSuccess(Transaction transaction);
        
        /**
         * This callback is invoked when a non-RalnevanError is triggered on the Ralnevan Platform level.
         * 
         * @param err The cause of failure.
         */
        public void onError(Error err);
        
        /**
         * This callback is invoked the user cancels the transaction.
         */
        public void onCancel();
    }

    /**
     * Get a transaction by Id. The returned transaction can be consumed
     * with Authorize. Refer to @Ref("com.ralnevan.global.android.bank.Transaction")
     * 
     * This method doesn't pop up any dialog. You can use this method when user has a waiting
     * transaction from another device. You can use Debit.getPendingTransactions to get the
     * list of pending transactions.
     * 
     * @param transactionId
     * @param callback @TypeLink(type = "com.ralnevan.global.android.bank.Debit.IGetTransactionCallback")
     */
    public static void getTransaction(final String transactionId,
            final OnProcessTransactionComplete callback) {
        // The callback is passed through as is; whether it runs on the UI thread depends on the
        // implementation.
        implementation.getTransaction(transactionId, callback);
    }

    /**
     * @see Debit#getTransaction(String, OnProcessTransactionComplete) 
     */
    public static void getTransaction(String transactionId,
            final IGetTransactionCallback callback) {
        // Adapts the two-method callback to the status form. On success the error is null, and on
        // error the transaction is null.
        Debit.getTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            public void onError(Error err) {
                callback.onComplete(SimpleAPIStatus.error, err, null);
            }
        });
    }

    /**
     * Get pending transactions that belong to the authorized user and are
     * associated with the current game.
     * 
     * This method doesn't pop up any dialog
     * 
     * @param callback {@link OnGetTransactionIdsComplete}
     */
    public static void getPendingTransactions(
    		OnGetTransactionIdsComplete callback) {
        implementation.getPendingTransactions(callback);
    }

    /**
     * @see Debit#getPendingTransactions(OnGetTransactionIdsComplete)
     */
    public static void getPendingTransactions(
    		final IGetPendingTransactionsCallback callback) {
        implementation.getPendingTransactions(new Debit.OnGetTransactionIdsComplete() {
			public void onSuccess(ArrayList<String> transactionIDs) {
				// This is a widening cast and always succeeds. The list is handed on without being
				// copied.
				callback.onComplete(SimpleAPIStatus.success, null, (List<String>)transactionIDs);
				
			}

			public void onError(Error err) {
				// On error the list is null, not empty, so callers must check the status before
				// reading it.
				callback.onComplete(SimpleAPIStatus.error, err, null);
				
			}
        	
        });
    }

    /**
     * Open the transaction. An open transaction can be authorized,
     * closed or cancelled.
     * 
     * This method doesn't pop up any dialog
     * 
     * @param transactionId the id of transaction needed to be opened
     * @param callback {@link OnProcessTransactionComplete}
     */
    public static void openTransaction(String transactionId,
    		final OnProcessTransactionComplete callback) {
        // All openTransaction overloads end up here.
        implementation.openTransaction(transactionId, callback);
    }

    /**
     * Open the transaction. An open transaction can be authorized,
     * closed or cancelled.
     * 
     * This method doesn't pop up any dialog
     * 
     * @param transactionId the id of transaction needed to be opened
     * @param callback {@link IOpenTransactionCallback}
     */
    public static void openTransaction(String transactionId,
    		final IOpenTransactionCallback callback) {
        // The same mapping as getTransaction: success with a null error, or error with a null
        // transaction.
        Debit.openTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            public void onError(Error err) {
                callback.onComplete(SimpleAPIStatus.error, err, null);
            }
            
        });
    }

    /**
     * Open the transaction. An open transaction can be authorized,
     * closed or cancelled.
     * 
     * This method doesn't pop up any dialog
     * 
     * @param transaction the transaction which is needed to be opened
     * @param callback {@link IOpenTransactionCallback}
     */
    public static void openTransaction(final Transaction transaction, IOpenTransactionCallback callback) {
        // Throws NullPointerException if transaction is null, before any request is sent.
        Debit.openTransaction(transaction.getId(), callback);
    }
    
    /**
     * Close the transaction.
     * 
     * This method doesn't pop up any dialog. This method should be called when your purchase
     * logic is done: you have noted and successfully recorded the details,
     * credited the User with the correct content or currency, etc. This call
     * tells the Ralnevan Platform API that the app has successfully processed the
     * transaction, and that the transaction is complete.
     * 
     * @param transactionId the id of the transaction which is needed to be closed
     * @param callback {@link ICloseTransactionCallback}
     */
    public static void closeTransaction(String transactionId,
    		final ICloseTransactionCallback callback) {
        // The anonymous OnProcessTransactionComplete selects the overload below, so this does not
        // call itself.
        Debit.closeTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            public void onError(Error err) {
                callback.onComplete(SimpleAPIStatus.error, err, null);
            }

        });
    }
    
    /**
     * Close with the two-method callback. This is where every closeTransaction overload reaches
     * the implementation.
     */
    public static void closeTransaction(String transactionId,
    		final OnProcessTransactionComplete callback) {
        implementation.closeTransaction(transactionId, callback);
    }

    /**
     * Close the transaction.
     * 
     * This method doesn't pop up any dialog. This method should be called when your purchase
     * logic is done: you have noted and successfully recorded the details,
     * credited the User with the correct content or currency, etc. This call
     * tells the Ralnevan Platform API that the app has successfully processed the
     * transaction, and that the transaction is complete.
     * 
     * @param transaction a {@link Transaction} which is needed to be closed
     * @param callback {@link ICloseTransactionCallback} 
     */
    public static void closeTransaction(Transaction transaction,
    		ICloseTransactionCallback callback) {
        // Needs a non-null transaction. Only its id is sent.
        Debit.closeTransaction(transaction.getId(), callback);
    }

    /**
     * Cancel the transaction, and take no part in the current transaction.
     * 
     * This method doesn't pop up any dialog.
     * 
     * @param transactionId the transaction which is needed to be canceled
     * @param callback @NoApiReference @TypeLink(type =
     *                 "com.ralnevan.global.android.bank.Debit.ICancelTransactionCallback")
     */
    public static void cancelTransaction(String transactionId,
    		final OnProcessTransactionComplete callback) {
        // All cancelTransaction overloads end up here, including the cancel made from the confirm
        // dialog's cancel button.
        implementation.cancelTransaction(transactionId, callback);
    }

    /**
     * Cancel the transaction, and take no part in the current transaction.
     * 
     * This method doesn't pop up any dialog.
     * 
     * @param transactionId the transaction which is needed to be canceled
     * @param callback The target completion handler.
     */
    public static void cancelTransaction(String transactionId,
            final ICancelTransactionCallback callback) {
        // Error and success map the same way as in closeTransaction. A cancel request has no
        // cancel outcome of its own.
        Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
            public void onSuccess(Transaction transaction) {
                callback.onComplete(SimpleAPIStatus.success, null, transaction);
            }

            public void onError(Error err) {
                callback.onComplete(SimpleAPIStatus.error, err, null);
            }

        });
    }

    /**
     * @see Debit#cancelTransaction(String, ICancelTransactionCallback)
     * 
     */
    public static void cancelTransaction(Transaction transaction,
    		ICancelTransactionCallback callback) {
        // Needs a non-null transaction. Only its id is used.
        Debit.cancelTransaction(transaction.getId(), callback);
    }

    /**
     * Transactions first attempt to use available Platform Coins and prompts user for required Ralnevan Coins if user's amount is insufficient.
     * 
     * This method includes UI process 'Get Platform Coins > Purchase > Authorize'. The process is already implemented including:
     * <p>Login > Fetching Platform Coins > Dialogue Variations > Purchase
     * 
     * @param activity Android {@link Activity} which should be used to create errors and dialogs.
     * @param billingItem a BillingItem to create a transaction for.
     * @param callback
     */
    public static void createTransaction(Activity activity,
			BillingItem billingItem, String itemDisplayText,
			ICreateTransactionCallback callback) {
        // Maps three outcomes onto CancelableAPIStatus. On cancel, both the error and the
        // transaction are null.
        Debit.createTransaction(activity, billingItem, itemDisplayText, new OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                callback.onComplete(CancelableAPIStatus.success, null, transaction);
            }

            @Override
            public void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null, null);
            }

            @Override
            public void onError(Error err) {
                callback.onComplete(CancelableAPIStatus.error, err, null);
            }
        });
    }

    /**
     * Transactions first attempt to use available Platform Coins and prompts user for required Ralnevan Coins if user's amount is insufficient.
     * 
     * This method includes UI process 'Get Platform Coins > Purchase > Authorize'. The process is already implemented including:
     * <p>Login > Fetching Platform Coins > Dialogue Variations > Purchase
     * 
     * @param activity Android {@link Activity} which should be used to create errors and dialogs.
     * @param item a ItemData which contains one transaction item.
     * @param quantity the quantity of items to buy.
     * @param itemDisplayText the Item name.
     * @param callback
     * @hide
     */
    public static void createTransactionForItem(Activity activity,
            final ItemData item, int quantity, String itemDisplayText,
            final ICreateTransactionForItemCallback callback) {
        // Wraps a single ItemData. The quantity is passed on without any check here.
        BillingItem billingItem = new BillingItem();
        billingItem.setItem(item);
        billingItem.setQuantity(quantity);
        
        // Status, error and transaction are passed on unchanged; only the callback method name
        // differs.
        Debit.createTransaction(activity, billingItem, itemDisplayText, new ICreateTransactionCallback() {
            public void onComplete(CancelableAPIStatus status, Error err, Transaction transaction) {
                callback.onComplete2(status, err, transaction);
            }
        });
    }

    /**
     * Setup a Transaction for a single item/total price.
     * The transaction created may be continued later using
     * {@link Debit#continueTransaction(Activity, Transaction, IContinueTransactionCallback) continueTransaction()}.
     * This method includes 'Get Platform Coins > Purchase > Authorize'.
     * The process is already implemented including:
     * <ul><li>Login</li><li>Fetching Platform Coins</li><li>Dialogue Variations</li><li>Purchase</li></ul>
     * 
     * {@code BillingItem} represents a checkout item in the transaction.
     * 
     * @param activity Android {@link Activity} which should be used to create errors and dialogs.
     * @param billingItem a BillingItem to create a transaction for.
     * @param callback
     * 
     * @see Debit#continueTransaction(Activity, Transaction, IContinueTransactionCallback)
     */
    public static void createTransaction(Activity activity,
    		BillingItem billingItem, String itemDisplayText,
    		OnProcessTransactionWithDialogComplete callback) {
        // Only this overload reaches the implementation; the other createTransaction paths adapt
        // their callbacks and call it.
        implementation.purchaseItem(activity, billingItem, itemDisplayText,
                callback);
    }

    /**
     * Authorize the transaction, and take part in the current transaction. A
     * transaction is only complete when it's authorized.          
     * 
     * This method contains the UI flow 'Purchase > Dialogue Variations'
     * 
     * @param activity required for showing dialogs.
     * @param transaction the transaction which is needed to be authorized.
     * @param callback the completion handler.
     */
    public static void continueTransaction(Activity activity, Transaction transaction,
                                           IContinueTransactionCallback callback) {
        // Needs a non-null transaction. Only its id is forwarded.
        Debit.continueTransaction(activity, transaction.getId(), callback);
    }
    /**
     * Authorize the transaction, and take part in the current transaction. A
     * transaction is only complete when it's authorized.          
     * 
     * This method contains the UI flow 'Purchase > Dialogue Variations'
     * 
     * @param activity required for showing dialogs.
     * @param transactionId id of transaction which is needed to be authorized. 
     * @param callback the completion handler.
     */
    public static void continueTransaction(final Activity activity, final String transactionId,
                                           final IContinueTransactionCallback callback) {
        // Maps dialog outcomes to CancelableAPIStatus. Both cancel and error leave the transaction
        // null.
        Debit.continueTransaction(activity, transactionId, new OnProcessTransactionWithDialogComplete() {
			public void onSuccess(Transaction trans) {
				callback.onComplete(CancelableAPIStatus.success, null, trans);
			}
			
			public void onError(Error err) {
				callback.onComplete(CancelableAPIStatus.error, err, null);
			}
			
			public void onCancel() {
				callback.onComplete(CancelableAPIStatus.cancel, null, null);
			}
		});
    }
    
	public static void continueTransaction(final Activity activity, final String transactionId, final OnProcessTransactionWithDialogComplete callback) {
		// The implementation drives the dialog flow; for this class that flow is run by
		// DebitContinueTransactionShard.
		implementation.processTransactionWithDialog(activity, transactionId, callback);
	}

}
