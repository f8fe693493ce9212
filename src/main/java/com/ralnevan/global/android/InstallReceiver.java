/*
 * Captures the Play Store install referrer broadcast, saves the referrer string to app-private
 * files, and hands the same intent to other receivers listed in this receiver's manifest
 * meta-data. onReceive writes the raw value to a file named referrer on every delivery. It then
 * writes the URL-decoded value to installreferrer only if that file does not exist yet, and
 * finally calls forwardIntent. readInstallReferrer later returns the contents of installreferrer,
 * so it sees the first decoded referrer ever stored.
 */
package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.global.android.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Grab the useful parameters included in the Google INSTALL_REFERRER intent.
		
		if (!"com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			Logger.verbose("InstallReceiver", "Intent received but wasn't INSTALL_REFERRER. Ignoring.");
			return;
		}
		
		Logger.info("InstallReceiver", "Install intent was received.");

		try {
			String referrer = intent.getStringExtra("referrer");
			// Overwritten on each install broadcast, unlike installreferrer below; a failure here
			// is logged and the rest of onReceive still runs.
			File referrerFile = new File(context.getFilesDir().getAbsolutePath() + "/referrer"); 
			FileWriter fw = new FileWriter(referrerFile);
			try {
				fw.write(referrer);
			} finally {
				fw.close();
			}
		} catch (Exception e) {
			Logger.error("InstallReceiver", "Couldn't write install referrer to file", e);
		}

		String int_ref = intent.getStringExtra("referrer");
		if (int_ref != null) {
			
			String referrer;
			try {
				// Turns percent-escapes and plus signs back into text, e.g.
				// utm_source%3Dplay%26x%3Da+b becomes utm_source=play&x=a b; an
				// IllegalArgumentException from a malformed escape keeps the raw string.
				referrer = URLDecoder.decode(int_ref);
			} catch (IllegalArgumentException e) {
				Logger.error("InstallReceiver", "Couldn't decode install referrer, using raw value", e);
				referrer = int_ref;
			}
			
			// Write out the referral info to the installreferrer file unless it already exists
			try {
				// Opening for read only tests whether the file exists. Any exception, not just a
				// missing file, counts as absent and leads to a fresh write, so the first stored
				// referrer is kept.
				FileInputStream inputReferrerFile = context.openFileInput("installreferrer");
				Logger.info("InstallReceiver", "install referrer already set. Will not override");
				inputReferrerFile.close();
			} catch (Exception e) {
				Logger.info("InstallReceiver", "Referrer file doesn't exist, writing new file");
				FileOutputStream fos;
				try {
					fos = context.openFileOutput("installreferrer", Context.MODE_PRIVATE);
					try {
						fos.write(referrer.getBytes());
						Logger.info("InstallReceiver", "set " + referrer + " to " + context.getFilesDir().getPath());
					} finally {
						fos.close();
					}
				} catch (Exception e1) {
					Logger.error("InstallReceiver", "Failed to write install referrer.", e1);
				}
			}

		} else {
			Logger.warn("InstallReceiver", "Referrer not found");
		}
		
		// Reached whether or not a referrer was present, so forwarding happens for every
		// INSTALL_REFERRER broadcast.
		forwardIntent(context.getApplicationContext(), intent);
	}
	
	private static void forwardIntent(Context context, Intent intent) {
		PackageManager installedApps = context.getPackageManager();
		
		if (installedApps != null)
		{
			try
			{
				// get broadcast receiver meta data
				ActivityInfo receiverInfo = installedApps.getReceiverInfo(new ComponentName(
						context, InstallReceiver.class), PackageManager.GET_META_DATA);
				
				if (receiverInfo != null && receiverInfo.metaData != null
						&& receiverInfo.metaData.keySet() != null) {
					
					Bundle data = receiverInfo.metaData;
					
					// Keys are sorted so targets run in the string order of their keys, e.g.
					// forward.to.a before forward.to.b, and forward.to.10 before forward.to.2.
					ArrayList<String> keys = new ArrayList<String>(data.keySet());
					Collections.sort(keys);
					
					for(String key : keys) {
						if (key.startsWith("forward.to.")) {
							String className = data.getString(key);
							
							try {
								Logger.info("InstallReceiver", String.format("Forwarding intent to %s", className));
								
								Class classObject = Class.forName(className);
								
								// Each target needs a public no-arg constructor. Its onReceive is
								// called directly on this thread with the same intent, not through
								// a new broadcast, and a failing target is logged without stopping
								// the rest.
								BroadcastReceiver receiver = (BroadcastReceiver) classObject.newInstance();
								receiver.onReceive(context, intent);
							} catch (ClassNotFoundException cnfe) {
								Logger.warn("InstallReceiver", String.format("Class doesn't exist (ignoring): %s", className));
							} catch (Exception e) {
								Logger.error("InstallReceiver", "Failed to forward intent", e);
							}
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error("InstallReceiver", "Failed to forward intent. Couldn't get meta data.");
			}
		}
	}

	public static String readInstallReferrer(Context context) {
		String result = null;
		FileInputStream fis;

		try {
			fis = context.openFileInput("installreferrer");

			// Read the whole thing into a byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reads in 512-byte chunks until end of stream, so a referrer of any length is
			// returned whole.
			byte[] readBuffer = new byte[512];
			int bytesRead;
			while ((bytesRead = fis.read(readBuffer)) != -1) {
				bos.write(readBuffer, 0, bytesRead);
			}
			byte[] b = bos.toByteArray();

			// Parse the persisted data from the byte array
			fis.close();
			result = new String(b, 0, b.length);
			Logger.info("InstallReceiver", "get " + result + " from " + context.getFilesDir().getPath());
		} catch (Exception e) {
			Logger.info("InstallReceiver", "Install referrer file not found which may be because the app wasn't installed from google play");
			// Null means no referrer was stored or it couldn't be read.
			result = null;
		}
		return result;
	}
}
