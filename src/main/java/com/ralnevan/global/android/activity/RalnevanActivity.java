/*
 * Base activity lifecycle that keeps SDK initialization data alive across process death. On save,
 * saveInitData encrypts the server mode, app key, app version and social consumer credentials into
 * the Bundle, and stores the package version code in the clear. On creation, ensureInitialized
 * decrypts those values and relaunches the app if the version code differs; otherwise it re-runs
 * SDK initialization. encrypt and decrypt mirror each other through hex text. The pause and resume
 * hooks forward to the SDK singleton.
 */
package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base activity. App activities should inherit from this class and must called through this class'
 * onCreate() method.  Calling onCreate() from this class will house Ralnevan into the Activity..
 */
public class RalnevanActivity extends FragmentActivity
{
	/**
	 * onCreate reads the checker through getNetworkChecker, so a subclass can supply a different
	 * one by overriding that method.
	 */
	private ActivityNetworkChecker networkChecker = new ActivityNetworkChecker();

	protected ActivityNetworkChecker getNetworkChecker() {
		return networkChecker;
	}

	/**
	 * Override to return false to skip the network check; SDK restoration from saved state still
	 * runs.
	 */
	protected boolean isNetworkCheckEnabled() {
		return true;
	}

	protected void onPreCreate() {
		// Empty in base class
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so a subclass can act before the framework's own creation
		// step.
		onPreCreate();
		super.onCreate(savedInstanceState);
	    // onCreate is final, so subclass setup goes in onRalnevanCreated. That method runs only
	    // when restoration succeeded and the network check passed.
	    getNetworkChecker().onCreateChecked(this, isNetworkCheckEnabled(), savedInstanceState, new ActivityNetworkChecker.IOnCreateCallback() {
			@Override
			public void onReady(Bundle savedInstanceState) {
				onRalnevanCreated(savedInstanceState);
			}
		});
	}

	protected void onRalnevanCreated(Bundle savedInstanceState) {
		// Empty in base class
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The encrypted init data goes into the same Bundle that ensureInitialized later reads
		// back.
		saveInitData(this, outState);
	}

	@Override
	 protected void onPause() {
		super.onPause();
		Ralnevan.getInstance().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Ralnevan.getInstance().onResume();
	}

	/*
	 * Given an Activity finishes it if it isn't the root of the task
	 *
	 * @param activity the Activity instance
	 */
	static void finishIfNotRoot(Activity activity) {

		// Only the task's first activity is kept; any other is finished.
		if (!activity.isTaskRoot()) {
			Logger.debug("RalnevanMainActivity", "Main Activity is not the root. Finishing Main Activity instead of launching.");
			activity.finish();
		}
	}

        /*
         * Seed of the AES key that obfuscates the init data kept in the saved instance state.
         */
	private static String secretKey = "REPLACE_WITH_SECRET_KEY";

    /**
     * Every string is passed through encrypt. A null value is stored as an empty string, which
     * decrypt turns back into an empty string rather than null.
     */
    public static void saveInitData(Context context, Bundle savedInstanceState) {
    	savedInstanceState.putString("serverMode", encrypt(Ralnevan.getInstance().getServerMode().toString()));
    	savedInstanceState.putString("appKey", encrypt(Ralnevan.getInstance().getAppKey()));
    	savedInstanceState.putString("appVersion", encrypt(Ralnevan.getInstance().getAppVersion()));
    	savedInstanceState.putString("socialConsumerKey", encrypt(RalnevanImpl.RalnevanState.getConfig().getSocialConsumerKey()));
    	savedInstanceState.putString("socialConsumerSecret", encrypt(RalnevanImpl.RalnevanState.getConfig().getSocialConsumerSecret()));
    	try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final int versionCode = packageInfo.versionCode;
            // If the package lookup fails, no version code is stored. getInt then later yields 0,
            // and ensureInitialized treats that as a mismatch unless the installed code is also 0.
            savedInstanceState.putInt("appVersionCode", versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean ensureInitialized(Activity activity, Bundle savedInstanceState) {
    	final String TAG = "RalnevanActivity";
    	// Returns true without doing anything when the SDK is already up or there is no saved
    	// state to restore from.
    	if (!Ralnevan.isInitialized() && savedInstanceState != null) {
    		// Retrieve all of the data from the saved instance
    		Logger.debug(TAG, "Ralnevan not initialized, re-initializing");
    		String serverMode = decrypt(savedInstanceState.getString("serverMode"));
    		String appKey = decrypt(savedInstanceState.getString("appKey"));
    		String appVersion = decrypt(savedInstanceState.getString("appVersion"));
    		String consumerKey = decrypt(savedInstanceState.getString("socialConsumerKey"));
    		String consumerSecret = decrypt(savedInstanceState.getString("socialConsumerSecret"));
    		int storedAppVersionCode = savedInstanceState.getInt("appVersionCode");
    		Logger.debug(TAG, "Init data: server: " + serverMode + ", appkey: " + appKey
    				+ ", appVersion: " + appVersion + ", storedAppVersionCode: " + storedAppVersionCode);

    		// Make sure that the version code matches, otherwise force the app to be restarted.
    		int versionCode = -1;
    		try {
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

    		// A stored code from an older install differs from the installed one, as does the -1
    		// left when the lookup fails. Either way the restored data is not reused and the app
    		// is relaunched.
    		if (versionCode != storedAppVersionCode) {
    			Logger.debug(TAG, "Version code mismatch: " + versionCode + " vs " + storedAppVersionCode);
    			restartApp(activity);
    			return false;
    		}

    		try {
				// An empty or unknown server mode makes valueOf throw IllegalArgumentException.
				// That exception and the initialization exceptions are only logged; the
				// isInitialized check below decides the outcome.
				Ralnevan.getInstance ().initialize(activity, ServerMode.valueOf(serverMode), appKey, appVersion, consumerKey, consumerSecret);
			} catch (IEventReporter.EventReportException e) {
				Logger.error(TAG, e.getMessage(), e);
			} catch (InvalidParameterException e) {
				Logger.error(TAG, e.getMessage(), e);
			} catch (IllegalArgumentException e) {
				Logger.error(TAG, e.getMessage(), e);
			}

    		// Any initialization failure ends here, so the caller gets false together with a
    		// relaunch.
    		if (!Ralnevan.isInitialized()) {
    			restartApp(activity);
    			return false;
    		}
    	}
    	return true;
    }

    private static void restartApp(Activity activity) {
    	Logger.error("RalnevanActivity", "App is being restarted");
    	try {
        	// If the package has no launch intent, this is null. The NullPointerException from
        	// addFlags is then rethrown as a RuntimeException.
        	Intent appIntent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        	appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		activity.startActivity(appIntent);
    	} catch(NullPointerException e) {
    		throw new RuntimeException("No main activity found");
    	}
    }

    /**
     * Returns uppercase hex of the AES ciphertext. Null input gives an empty string, and any
     * cipher failure is rethrown unchecked.
     */
    public static String encrypt(String text) {
    	if (text == null) {
    		return "";
    	}
        byte[] encrypted;
    	try {
        	// The key is rebuilt from the seed on every call, so encrypt and decrypt agree as long
        	// as secretKey is unchanged.
        	byte[] rawSeed = secretKey.getBytes();
        	byte[] key = deriveKey(rawSeed);
        	byte[] clear = text.getBytes();
    		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
    		Cipher cipher = Cipher.getInstance("AES");
    		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
    		encrypted = cipher.doFinal(clear);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String encryptedText = toHex(encrypted);

    	return encryptedText;
    }

    public static String decrypt(String encryptedText) {
    	byte[] cleartext = new byte[0];
    	try {
    		byte[] rawSeed = secretKey.getBytes();
    		byte[] key = deriveKey(rawSeed);
    		byte[] enc;
    		if (encryptedText == null) {
                enc = new byte[0];
            } else {
                // Each pair of hex digits becomes one byte: "7F" gives 127, and "AB" gives 171,
                // which byteValue turns into -85. A trailing odd digit is ignored.
                enc = new byte[encryptedText.length() / 2];
    			for (int i = 0; i < enc.length; i++) {
    				enc[i] = Integer.valueOf(encryptedText.substring(i*2, i*2+2), 16).byteValue();
    			}
    		}
    		// Null or empty input skips the cipher and yields an empty string.
    		if (enc.length != 0) {
    			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
    			Cipher cipher = Cipher.getInstance("AES");
    			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
    			cleartext = cipher.doFinal(enc);
    		}
    	} catch (Exception e) {
    		// Failures such as bad hex or a wrong key are printed and the empty cleartext is
    		// returned, so callers get "" rather than an exception.
    		e.printStackTrace();
    	}
    	return new String(cleartext);
    }

    private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 yields 32 bytes; keeping the first 16 gives a 128-bit AES key.
        byte[] raw = Arrays.copyOf(digest.digest(seed), 16);
        return raw;
    }

    private static String toHex(byte[] buf) {
        if (null == buf)
            return "";
        final String HEX = "0123456789ABCDEF";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // Masking after the shift removes sign extension. Byte 0xAB is -85: -85 >> 4 is -6,
            // and -6 & 0x0f is 10, giving 'A'. Then -85 & 0x0f is 11, giving 'B'.
            result.append(HEX.charAt((buf[i] >> 4) & 0x0f)).append(HEX.charAt(buf[i] & 0x0f));
        }
        return result.toString();
    }
}
