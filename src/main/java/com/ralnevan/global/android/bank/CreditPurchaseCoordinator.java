/*
 * Drives in-app credit purchases through an IabHelper. The constructor starts asynchronous billing
 * setup, records the result in setupStatus, broadcasts it locally, and then replays stored
 * receipts through PurchaseProcessor. purchaseItem asks the user to confirm, builds a developer
 * payload and calls invokeIAB. Its PurchaseFinishedListener stores each successful purchase with
 * FailedTransactionManager before PurchaseProcessor credits it, and consumes it only after
 * crediting succeeds. A purchase refused as already owned starts a consume-and-retry path. That
 * path matches the store inventory against the server's credit items. onActivityResult must be
 * forwarded so the helper can finish a launched purchase flow.
 */
package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralnevan.global.android.DialogFactoryProvider;
import com.ralnevan.global.android.RalnevanAlarm;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.iab.IInAppBillingServiceFactory;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.bank.iab.IabHelper;
import com.ralnevan.ww.android.bank.iab.IabResult;
import com.ralnevan.ww.android.bank.iab.Inventory;
import com.ralnevan.ww.android.bank.iab.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreditPurchaseCoordinator implements ICreditPurchaseCoordinator, PurchaseProcessor.PurchaseAcker {

    private static final long serialVersionUID = -2527319134651997967L;

    transient Context appContext = null;
    IBankAnalyticsManager analytics;

   // Debug tag, for logging
    static String TAG = "CreditPurchaseCoordinator";

    // Number of active bindings to the billing service
    private int bindCount = 0;
    /**
     * Guards bindCount so that concurrent bind and unbind calls do not lose increments or
     * decrements.
     */
    private Object bindLock = new Object();
    
	RalnevanAlarm bankDelayedMessager;

    // Request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Helper for in-app billing actions
    IabHelper mHelper;
    
    /**
     * A response of -1 marks setup as still pending. checkBillingSupported uses this value to
     * decide whether to wait for the setup broadcast.
     */
    private IabResult setupStatus = new IabResult(
            -1, "");

    /** This is here to handle use cases where receipt processing fails/crashes/corrupts
    /* between the time we get the data from the IABHelper, and the time we call consumeAsync
    */
    protected FailedTransactionManager orphanedDataManager;
    protected RetryTransactionService retryTransactionService;
    
    /** This manager processes any orphaned IAP receipts to credit the user with their purchase(s) */
    protected PurchaseProcessor purchaseProcessor;
    
	/** Callback for when a consumption is finished */
	ConsumeFinishedListener mConsumeFinishedListener;

	protected final class PurchaseFinishedListener implements
	        IabHelper.OnIabPurchaseFinishedListener {

	    /**
	     * Both fields start null, and the already-owned retry relaunches the purchase flow only
	     * when both are non-null.
	     */
	    private String productId = null;
	    private String developerPayload = null;
	    private IabCallback iabCallback;

	    public PurchaseFinishedListener(IabCallback onComplete) {
	        this.iabCallback = onComplete;
	    }

	    @Override
	    public final void onIabPurchaseFinished(IabResult result,
	            final Purchase purchase) {
	        Logger.debug(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	        
	        // Failures are split by response code: 7 (already owned) goes to consume-and-retry, 1
	        // to onCancel, and anything else is reported as an intent-show failure and sent to
	        // onError. Each branch returns before the success path.
	        if (result.isFailure()) {
	            Logger.error(TAG, "Error purchasing: " + result);
	            
	            // Already own the item (response 7)...consume it all and try again.
	            if (result.getResponse() == 7) {
	            	Logger.error(TAG, "Item already owned, consuming items and trying again");
                	final ConsumeAllCallback consumeAll = new ConsumeAllCallback () {

						@Override
						public void onConsumed() {
							if(productId != null && developerPayload != null) {
			                	mHelper.launchPurchaseFlow((Activity) appContext, productId, 
			                			PurchaseFinishedListener.this, developerPayload);
							}
						}
                	};
                	
                	// With failed transactions still stored, try again without consuming
                	if(orphanedDataManager.loadFailedTransactionList().size() != 0) {
                		consumeAll.onConsumed();
                		return;
                	}
                	
                	// Make sure everything is consumed
                	mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

						@Override
						public void onQueryInventoryFinished(IabResult queryResult,
								final Inventory inventory) {
							Logger.debug(TAG, "consumeAll - Query inventory finished.");
							
							// When the inventory query fails, the path stops here. Neither the
							// retry nor any iabCallback method is called.
							if (queryResult.isFailure()) {
								Logger.debug(TAG, "consumeAll - Failed to query inventory: "
										+ queryResult);
								return;
							}
							
							
							// Only SKUs that the bank service lists are looked up in the store
							// inventory, so owned items outside that list are not consumed here.
							new CreditInventory().getItems(analytics, new ItemsCallback() {

								@Override
								public void onItemsLoaded(ArrayList<BankCreditItem> items) {
									Logger.debug(TAG, "consumeAll - Got credit inventory");
									List<Purchase> allPurchases = new ArrayList<Purchase>();
									for(BankCreditItem item : items) {
										Purchase purchase = inventory.getPurchase(item.getSku());
										
								       if (purchase != null && verifyDeveloperPayload(purchase)) {
								    		Logger.debug(TAG, "We have " + item.getSku() + ". Consuming it.");
								    		allPurchases.add(purchase);
								       }
								    }
									
									// With nothing to consume, the retry happens at once.
									// Otherwise it waits until consumeMultiAsync reports, whatever
									// the individual results were.
									if(allPurchases.size() == 0) {
										consumeAll.onConsumed();
									} else {
										Logger.error(TAG, "Found " + allPurchases.size()
												+ " purchases that hadn't failed,"
												+ " but weren't consumed");
										mHelper.consumeMultiAsync(allPurchases, new IabHelper.OnConsumeMultiFinishedListener() {

											@Override
											public void onConsumeMultiFinished(List<IabResult> results) {
												Logger.debug(TAG, "consumeAll - finished. Status:" 
														+ results);
												consumeAll.onConsumed();
											}
											
										});
									}
								}

								@Override
								public void onError(Error error) {
									Logger.warn(TAG, "consumeAll - error getting credit items",error);
									// Failing to load credit items still leads to the retry,
									// without consuming anything.
									consumeAll.onConsumed();
								}
								
							});
							
						}
                		
                	});

	            } else if (result.getResponse() == 1) {
	                // Response 1: the user canceled
	                iabCallback.onCancel();
	            } else {
	                analytics.reportIapIntentShowFail("EXCEPTION: " + result);
	                iabCallback.onError();
	            }
	            return;
	        } else if (!verifyDeveloperPayload(purchase)) {
	            Logger.error(TAG, "Error purchasing. Authenticity verification failed.");
	            iabCallback.onError();
	            return;
	        } else {

	            // Store the raw data including the signature so that we can
	            // attempt to re-run the purchase if processing fails before
	            // it is consumed.
	            orphanedDataManager.storeFailedTransaction(purchase.getOriginalJson(), purchase.getSignature(), analytics);
	            analytics.reportReceiptReceived();

	            Logger.verbose(TAG, "Purchase successful.");

	            // Consumption is started only from onSuccess. On retry, error, credit failure or
	            // cancel, the purchase stays owned and stored, and the outer iabCallback is not
	            // called.
	            purchaseProcessor.tryToProcess(purchase.getOriginalJson(), purchase.getSignature(), false, new IabCallback() {

					@Override
					public void onSuccess() {
						
						Logger.debug(TAG, "TryToProcess onSuccess");
						
						analytics.reportIabConsumeStart(purchase.getSku());

		                // Direct asynch call
		                mConsumeFinishedListener = new ConsumeFinishedListener(iabCallback);
		                // Assigning the shared field also makes consumePurchase use this same
		                // callback for later consumptions.
		                mHelper.consumeAsync(purchase, mConsumeFinishedListener);

					}

					@Override
					public void onRetry() {
						Logger.debug(TAG, "TryToProcess onRetry");
					}

					@Override
					public void onError() {
						Logger.debug(TAG, "TryToProcess onError");
					}

					@Override
					public void onCreditFail() {
						Logger.debug(TAG, "TryToProcess onCreditFail");
					}

					@Override
					public void onCancel() {
						Logger.debug(TAG, "TryToProcess onCancel");
					}
	            	
	            });
        }
	    }
	}

    protected final class ConsumeFinishedListener implements
            IabHelper.OnConsumeFinishedListener {
    	
    	private IabCallback iabCallback;
        
    	public ConsumeFinishedListener(IabCallback onComplete) {
    		iabCallback = onComplete;
    	}
    	
        @Override
        public final void onConsumeFinished(
                Purchase purchase,
                IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // The success path notifies the caller only here, after consumption, so onSuccess
            // means both credited and consumed.
            if (result.isSuccess()) {
                Logger.debug(TAG, "Consumption successful. Provisioning.");
                analytics.reportIabConsumeSuccess(purchase.getSku());
                iabCallback.onSuccess();
            } else {
                Logger.error(TAG, "Error while consuming: " + result);
                analytics.reportIabConsumeFail(purchase.getSku());
                iabCallback.onError();
            }
            Logger.debug(TAG, "End consumption flow.");
        }
    }
    
    private PayloadTranscoder    payloadTranscoder;
    private IabCallback onIABComplete;
    private RalnevanMessageManager messageManager;


    /**
     * Both constructors ignore helperFactory. Setup starts after initComponents because the setup
     * callback uses appContext, analytics and purchaseProcessor.
     */
    public CreditPurchaseCoordinator(Activity context, IBankAnalyticsManager analyticsManager, IInAppBillingServiceFactory helperFactory) {
        Logger.info(TAG, "CreditPurchaseCoordinator storeVistsID="+analyticsManager.getStorVisitId());
    	initComponents(context, analyticsManager);
        startIabSetup(context);
    }

    protected CreditPurchaseCoordinator(Context context, IBankAnalyticsManager analyticsManager, IInAppBillingServiceFactory helperFactory) {
        Logger.info(TAG, "CreditPurchaseCoordinator storeVistsID="+analyticsManager.getStorVisitId());
	    initComponents(context, analyticsManager);
        startIabSetup(context);
    }

    /** Start IAB Setup */
    private void startIabSetup(Context context) {
	    Logger.debug(TAG, "Creating IAB helper.");
	    // Each call creates a fresh helper, replacing mHelper. restartIabHelper relies on this.
	    mHelper = new IabHelper(context);
	
	    // Start setup. This is asynchronous and the specified listener
	    // will be called once setup completes.
	    Logger.debug(TAG, "Starting setup.");
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        @Override
	        public void onIabSetupFinished(IabResult result) {
	
	            Logger.debug(TAG, "Setup finished.");
	            // setupStatus is assigned before the broadcast is sent, because receivers
	            // registered in checkBillingSupported read setupStatus when the broadcast arrives.
	            // The broadcast goes out on failure too.
	            CreditPurchaseCoordinator.this.setupStatus = result;
 
	            //After we update our state we should broadcast the update
	            LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_BROADCAST_SETUP"));
	
	            if (!result.isSuccess()) {
	                // Oh noes, there was a problem.
	                Logger.error(TAG, "Problem setting up in-app billing: " + result);
	
	                return;
	            }
	
	            // Orphaned receipts are replayed only after setup succeeds.
	            checkAndProcessOrphanedReceipt(new PurchaseProcessor.RetryCompleteCallback() {

					@Override
					public void onFinished() {
					}
			           
		        });
	        }
	    });
    }
    
    private void initComponents(Context context, IBankAnalyticsManager analyticsManager) {
    	appContext = context;
        analytics = analyticsManager;
        // The transaction manager is created first because PurchaseProcessor takes it as a
        // constructor argument.
        orphanedDataManager = new FailedTransactionManager(context);
        purchaseProcessor = new PurchaseProcessor(orphanedDataManager, analyticsManager, this);
        payloadTranscoder = new PayloadTranscoder();
    }

    /** Can the current user purchase? */
    @Override
    public void checkBillingSupported(final BillingSupportedCallback onComplete) {
    	// While setup is pending, the answer is deferred. A one-shot receiver delivers setupStatus
    	// when the setup broadcast arrives, and after setup completes the result is returned
    	// immediately.
    	if(setupStatus.getResponse() == -1) {
	    	BroadcastReceiver receiver = new BroadcastReceiver() {
	
	            @Override
	            public final void onReceive(final Context context, final Intent intent) {
	            	// The receiver unregisters itself first, so each checkBillingSupported call
	            	// gets exactly one result.
	            	LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	            	onComplete.onResult(setupStatus);
	            }
	    		
	    	};
	    	
	        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver,
	                new IntentFilter("ACTION_BROADCAST_SETUP"));
    	} else {
    		onComplete.onResult(setupStatus);
    	}
    }
    
    @Override
    public void restartIabHelper() {
    	// Setup is restarted only after a failed setup, not while one is pending or after it
    	// succeeded.
    	if(setupStatus.isFailure()) {
    		startIabSetup(appContext);
    	}
    }

    /**
     * Because invokeIAB casts appContext to Activity, a coordinator built from a non-Activity
     * context throws ClassCastException when a purchase is launched.
     */
    public static CreditPurchaseCoordinator createFromUIThread(Context activity, IBankAnalyticsManager analytics) {
        return new CreditPurchaseCoordinator(activity, analytics, null);
    }

    //Instance methods
    /** Counts a binding to the billing service */
    @Override
    public void bindToBillingService() {
        synchronized (bindLock) {
            bindCount++;
        }
    }

    @Override
    public void bindToBillingService(IInAppBillingServiceFactory helperFactory) {
        synchronized (bindLock) {
            bindCount++;
        }
    }

    @Override
    public void unbindFromBillingService() {
        synchronized (bindLock) {
            bindCount--;
        }
    }

    @Override
    public void purchaseItem(final Context context, final BankCreditItem item, final PurchaseCallback onComplete) {
        //EFFECTS: Get user confirm, Dispatch native purchase flow order
    	
    	final String title = context.getString(RalnevanResource.getStringId("ralnevan_purchase_coin_confirm")); 
    	final String message = context.getString(RalnevanResource.getStringId("ralnevan_purchase_coin_message"));
    	// The localized message gets the item's value and display price filled in. For example,
    	// "Buy __quantity__ for __price__" with value 100 and price $0.99 becomes "Buy 100 for
    	// $0.99".
    	final String message1 = message
    							.replace("__quantity__", item.getValue())
    							.replace("__price__", item.getPrice());
    	final String ok = context.getString(RalnevanResource.getStringId("ralnevan_ok"));
    	final String cancel = context.getString(RalnevanResource.getStringId("ralnevan_cancel"));
    	
		DialogFactoryProvider.getDialogFactory().showTwoButtonDialog(context, title, message1, ok, cancel, new DialogInterface.OnClickListener() {  
	
		    @Override
		    public void onClick(DialogInterface dialog, int which) {  
		    	Logger.info(TAG, "onClick");
	    		Logger.info(TAG, "onPurchaseItem storVisitId="+analytics.getStorVisitId());
	    		// The payload is built at confirmation time from the current store visit id and
	    		// the item.
	    		final JSONObject devPayload = payloadTranscoder.makePayload(analytics.getStorVisitId(), item);
	            invokeIAB(item.getSku(), devPayload.toString(),
	            		new CreditPurchaseCoordinator.IabCallback() {
	
							@Override
							public void onSuccess() {
								Logger.debug(TAG, "invokeIAB called onSuccess");
								// The alarm is optional, so every outcome checks it for null
								// before cancelling.
								if(bankDelayedMessager != null) {
    								bankDelayedMessager.cancelAlarm(appContext);
								}
		                        onComplete.onSuccess();
								
							}
	
							@Override
							public void onRetry() {
								Logger.debug(TAG, "invokeIAB called onRetry");
	
							}
	
							@Override
							public void onError() {
								Logger.error(TAG, "invokeIAB called onError");
								if(bankDelayedMessager != null) {
    								bankDelayedMessager.cancelAlarm(appContext);
								}
								// The error is created but the caller is not notified
								new Error(ErrorMap.BANK_ERROR_PURCHASE_FAIL);
							}
	
							@Override
							public void onCreditFail() {
								Logger.error(TAG, "invokeIAB called onCreditFail");
								if(bankDelayedMessager != null) {
    								bankDelayedMessager.cancelAlarm(appContext);
								}
								// The error is created but the caller is not notified
								new Error(ErrorMap.BANK_ERROR_CREDIT_FAIL);
							}

							@Override
							public void onCancel() {
								Logger.debug(TAG, "invokeIAB called onCancel");
								if(bankDelayedMessager != null) {
									bankDelayedMessager.cancelAlarm(appContext);
								}
								// Cancelling in the store flow is reported to analytics. The
								// caller receives the same onFailure as declining the confirmation
								// dialog.
								analytics.reportIapIntentCncl(item);
					        	onComplete.onFailure();
							}
	            			
	            		});
		    }  
	
		}, new DialogInterface.OnClickListener() {  
			
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	// if cancelled
		        onComplete.onFailure();
		    }  
			
		});
    }

    // The developer payload is not checked; every purchase is accepted
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    public void consumePurchase(Purchase purchase) {
        // mConsumeFinishedListener is set only after a successful purchase has been processed.
        // Before that, this call passes null.
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }
    
    // called from purchaseItem
    public void invokeIAB(String productId, String developerPayload, IabCallback onComplete) {
        // The latest callback is kept in onIABComplete. The purchase listener receives its own
        // reference, so overlapping purchases each report to their own callback.
        onIABComplete = onComplete;
        Logger.info(TAG, "request purchase = " + productId
                + " developerPayload=" + developerPayload
                + " onComplete=" + onComplete);
        analytics.reportIapIntentShow();
        PurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedListener(onComplete);
        // The purchase flow needs appContext to be an Activity, because the helper starts it from
        // there.
        mHelper.launchPurchaseFlow((Activity) appContext, productId, purchaseFinishedListener,
                developerPayload);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosting Activity must forward its results here; otherwise PurchaseFinishedListener
        // is never called for a launched flow.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    public void processOrphanedReceipts(PurchaseProcessor.RetryCompleteCallback onComplete) {
    	Logger.info(TAG, "Processing orphaned receipts!");
    	purchaseProcessor.processOrphanedReceipts(this, onComplete);
    }

	/**
	 * Starts the same orphaned-receipt replay that runs after a successful setup.
	 */
	public void checkAndProcessOrphanedReceipt(PurchaseProcessor.RetryCompleteCallback onComplete) {
		processOrphanedReceipts(onComplete);
	}

	interface ConsumeAllCallback {
		public void onConsumed();
	}

	@Override
	public void ackPurchases(String skuList, boolean force, boolean forceButFreeItems) {
	}

	public interface IabCallback {
		void onSuccess();

		void onError();

		void onCreditFail();

		void onCancel();

		void onRetry();
	}
    
}
