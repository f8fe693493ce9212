/*
 * Android service that, each time it is started, shows a toast with the
 * "ralnevan_bank_purchase_processing" string through RalnevanMessageManager, using the context
 * from RalnevanState. The task is created on the first start and kept in a static field, so every
 * later start in the process reuses it. The service can't be bound, and it asks to be restarted
 * after being killed.
 */
package com.ralnevan.global.android.bank;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.IRalnevanTask;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;

@PrivateAPI
public class RalnevanBankMessagingService extends Service {

    private static final String    logTag = RalnevanBankMessagingService.class.getName();
    private final IBinder          binder = null;
    private static IRalnevanTask     task   = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(logTag, "RalnevanBankMessagingService onStartCommand");

        // Created only on the first start in the process; stopTask does nothing.
        if (task == null) {
            task = new IRalnevanTask() {
                @Override
                public final void runTask() {
                	Context appContext = RalnevanState.getContext();
                	
                	RalnevanMessageManager.showToast(RalnevanState.getContext(), 
                			appContext.getString(RalnevanResource.getStringId("ralnevan_bank_purchase_processing")));
                }
                
                @Override
                public final void stopTask() {}
            };  
        }
        
        task.runTask();

        // START_STICKY asks Android to recreate the service after it is killed, which shows the
        // toast again on that restart.
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(logTag, "RetryTransactionService onBind");
        // A null binder means clients cannot bind to this service.
        return binder;
    }
}
