/*
 * Static helpers that report device facts: OS version, a prefixed Android ID cached after its
 * first lookup, a tablet flag from app resources, and the default locale with an en_US fallback.
 */
package com.ralnevan.global.android.logging;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;

import com.ralnevan.ww.android.util.ResourceLookup;

import java.util.Locale;

public final class DeviceInfo {

    private static String androidId;

    public static String getOsVersion() {
        String prefix = "Android/";
        String release = Build.VERSION.RELEASE;
        // For example, release 4.4 gives Android/4.4.
        String version = (new StringBuilder(String.valueOf(prefix))).append(release).toString();
        return version;
    }

    public static String getAndroidId(Context context) {
        StringBuilder stringbuilder = new StringBuilder("AID:");
        // Looked up once per process. A null from the system stays null and is retried on the next
        // call, and meanwhile the result reads AID:null.
        if(androidId == null)
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");

        String id = stringbuilder.append(androidId).toString();
        return id;   
    }

    public static boolean isTablet(Context context) {
    	Resources resources = context.getResources();
    	// The boolean resource named isTablet is resolved by name at run time.
    	boolean isTablet = resources.getBoolean(ResourceLookup.getBoolId(context, "isTablet"));
       	return isTablet;
    }
    
    public static String getDefaultLocale() {
    	String locale =  Locale.getDefault().toString();
    	// Locale.toString() is empty when language and country are both empty; in that case the
    	// en_US fallback is used and logged.
    	if(locale.length() == 0) {
    		locale = "en_US";
 			Logger.error("Platform", "Unable to get default locale for this device, using en_US instead");
    	}

     	return locale;
    }    
}
