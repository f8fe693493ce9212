/*
 * Sends the stored C2DM token, together with the configured app id and key, to the device token
 * registrar.
 */
package com.ralnevan.global.android.c2dm;

import android.content.Context;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.ww.android.push.DeviceTokenRegistrar;

public final class RegistrationChecker {
	/**
	 * Returns the registrar's result; an empty token is passed as is if none has been stored.
	 */
	public static boolean isReadyForRegistration( Context context ) {
		return DeviceTokenRegistrar.registerDeviceToken(C2DMBaseReceiver.__private.getRegistrationId( context ), 
				RalnevanImpl.RalnevanState.getConfig().getAppId(),
				RalnevanImpl.RalnevanState.getConfig().getAppKey(), 
				RalnevanImpl.RalnevanState.createDefaultConnection());
	}
};
