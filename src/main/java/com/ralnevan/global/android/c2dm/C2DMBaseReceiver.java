/*
 * Receives C2DM broadcasts: registration results store the device token in shared preferences and
 * trigger server registration, while incoming messages go to a process-wide notification handler.
 * Registration with the server waits for a valid session, deferring through a one-shot life-cycle
 * listener when none exists yet. Ordered broadcasts are always answered with RESULT_OK.
 */
package com.ralnevan.global.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.ActivityLifeCycleListener;

/**
 * Application-specific receiver for c2dm registration and notification.
 */
@PublicAPI
public class C2DMBaseReceiver extends BroadcastReceiver {
    /**
     * Static, so one handler serves every receiver instance; the first constructor installs the
     * default emitter unless setHandler ran earlier.
     */
    private static NotificationHandler handler;

    public C2DMBaseReceiver() {
        if (handler == null) {
            handler = new NotificationEmitter();
        }
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        long receivedAt = System.currentTimeMillis();
        Logger.verbose( "C2DMBaseReceiver", "Received intent: " + intent.toString() + " (Extra's: "+intent.getExtras().size()+")" );
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			String deviceToken = intent.getStringExtra( "registration_id" );
            String error = intent.getStringExtra( "error" );
            String unregistered  = intent.getStringExtra( "unregistered" );
            
			// An error or an "unregistered" extra is only logged; the stored token is left
			// unchanged.
			if ( error != null ) {
			    com.ralnevan.global.android.logging.Logger.error( "C2DMBaseReceiver", "Error on registration: " + error );
			} else if( unregistered != null ) {
                com.ralnevan.global.android.logging.Logger.error( "C2DMBaseReceiver", "Error, unregistered: " + unregistered );
			} else {
                com.ralnevan.global.android.logging.Logger.debug( "C2DMBaseReceiver", "Received registration id:" + deviceToken );
    			// commit writes synchronously, so the token is readable by getRegistrationId
    			// before registration starts below.
    			final SharedPreferences settings = context.getSharedPreferences("com.google.android.c2dm", 0);
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putString( "registration_id", deviceToken );
    			editor.commit();
    		    com.ralnevan.global.android.logging.Logger.debug( "C2DMBaseReceiver", "C2DM Registration key set to: " + deviceToken );
                if(Ralnevan.__private.isSessionValid()) {
                    RegistrationChecker.isReadyForRegistration( context );
                } else {
                    // Without a valid session the registration is deferred; the listener removes
                    // itself after the first onSessionReady, so it fires only once.
                    RalnevanImpl.RalnevanState.addLifeCycleListener(
                        new ActivityLifeCycleListener() {
                            @Override
    						public void onSessionReady()
    					    {
    						    RegistrationChecker.isReadyForRegistration( context );
                                RalnevanImpl.RalnevanState.removeLifeCycleListener( this );
    					    }
                        }
                    );
                }
			}
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handler.handleNotification(context, intent, receivedAt);
    	}
		// Set for every handled action, including ones matching neither branch.
		if(isOrderedBroadcast()) 
			setResult(android.app.Activity.RESULT_OK, null, null);
	}

    @PrivateAPI
    public static class __private {
        /**
         * Replaces the shared handler for all receiver instances.
         */
        public static void setHandler (NotificationHandler ahandler)
        {
            handler = ahandler;
        }
        
        public static String getRegistrationId(Context context) {
            final SharedPreferences settings = context.getSharedPreferences("com.google.android.c2dm", 0);
            // Returns an empty string when no token has been stored yet.
            String registrationId = settings.getString( "registration_id", "" );
            return registrationId;
        }
    }
}
