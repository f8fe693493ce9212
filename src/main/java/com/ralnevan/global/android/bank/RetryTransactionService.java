/*
 * Android service that replays stored failed purchase receipts. A task passed in the "task" intent
 * extra replaces the static task. Otherwise a default task is built that, given a valid session
 * and a network connection, creates a CreditPurchaseCoordinator and runs processOrphanedReceipts,
 * stopping the service when onFinished fires. The running flag keeps a new start from launching
 * another run while one is marked in progress.
 */
package com.ralnevan.global.android.bank;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.global.android.IRalnevanTask;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;

/**
 * Service that retries crediting purchase receipts that have not been processed yet.
 */
public class RetryTransactionService extends Service {

    private static final String          logTag = RetryTransactionService.class.getName();
    private final IBinder                binder = null;
    private static IRalnevanTask    task   = null;
    /**
     * startCount is not read or written anywhere else in this class.
     */
    int startCount = 0;
    boolean running = false;

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        Logger.info(logTag, "Retry Transaction Service onStartCommand");
        if (intent != null && intent.getExtras() != null) 
        {
            // A task from the extras stays in the static field, so later starts without the extra
            // reuse it.
            task = (IRalnevanTask)intent.getExtras().get("task");
        }

        if ( task == null )
        {     
            // The default task captures the startId of the start that created it, and stopTask
            // passes that id to stopSelf.
            task = new IRalnevanTask() {

                @Override
                public final void stopTask() 
                {
                    running = false;
                    // stopSelf(startId) stops the service only if no newer start has arrived since
                    // that id was issued.
                    stopSelf(startId);
                }

                @Override
                public final void runTask() 
                {
                    Logger.debug(logTag, "Run RetryTransactionService Task");
                    // running is set before the session and network checks. Without a valid
                    // session and network, nothing is retried and onFinished is never reached.
                    running = true;
                    if (Ralnevan.__private.isSessionValid() && RalnevanState.hasNetwork()) 
                    {
                        CreditPurchaseCoordinator coordinator = new CreditPurchaseCoordinator(RalnevanState.getContext(), DefaultBankAnalyticsManagerFactory.getInstance().getAnalyticsManager(true,true), null);
                        coordinator.processOrphanedReceipts(new PurchaseProcessor.RetryCompleteCallback() {
                            @Override
                            public void onFinished() 
                            {
                                // onFinished fires once per replayed transaction, so the first
                                // transaction to finish runs stopTask.
                                stopTask();
                            }
                        });
                    }
                }
            };  
        }

        // running belongs to this service instance, while the task is static and shared.
        if (!running)
        {
            task.runTask();
        }
        // START_STICKY asks Android to recreate the service after it is killed; the recreated
        // start may have a null intent, which falls through to the existing or default task.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(logTag, "RetryTransactionService onBind");
        // A null binder means clients cannot bind to this service.
        return binder;
    }
}
