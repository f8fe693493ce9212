package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcel;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Utility helper methods for the Ralnevan WebView system.
 * @see RalnevanWebView
 */
public final class RalnevanWebViewUtils {
	
	/**
	 * We need to escape some characters that aren't treated as white space by Java,
	 * regex, the HTML escape functions, or JSON, but do treat them as white space
	 * in JavaScript. 
	 */
	public static String escapeForJs(String s) {
		// Null becomes an empty string, so the result can be placed straight inside a quoted
		// JavaScript literal.
		if (s == null) {
			return "";
		}
		
		return s.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	
	/**
	 * Escapes a value for a single-quoted JavaScript literal: backslashes, quotes and line breaks
	 * as well as what escapeForJs escapes.
	 */
	private static String escapeForJsString(String s) {
		return escapeForJs(s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"));
	}
	
	/**
	 * Result of checking a url with a GET request.
	 */
	protected static enum PingUrlResult {
		/**
		 * The predicates below group these values as local, network or ping failures.
		 * GeneralException belongs to none of those groups.
		 */
		NoConnectivityManager, NoContext, NetworkUnavailable, NetworkNotConnected,
		Success, InvalidResponseCodeReturned, ConnectToUrlFailed, GeneralException;
		
		public final boolean isSuccess() {
			return this == Success;
		}
		
		public final boolean isFailure() {
			return this != Success;
		}
		
		public final boolean isNetworkFailure() {
			return this == NetworkUnavailable || this == NetworkNotConnected;
		}
		
		public final boolean isLocalFailure() {
			return this == NoConnectivityManager || this == NoContext;
		}
		
		public final boolean isPingFailure() {
			return this == ConnectToUrlFailed || this == InvalidResponseCodeReturned;
		}
	}
	
	/**
	 * Make a GET request to the specified url and follow any redirects, reporting
	 * how the check went.
	 */
	public static PingUrlResult pingUrl(final String url) {
		// url must not be null. It is used here, outside the try block, so a null throws instead
		// of returning a result.
		Logger.info("RalnevanWebViewUtils", "Checking HTTP response of GET " + url.toString());
		
		if (url.startsWith("file:///")) {
			// return early if they are loading a file off local disk, since the below code will fail for those
			return PingUrlResult.Success;
		}
		
		try {
			Context c = RalnevanState.getContext();
			if (c != null) {
				ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();
					if (networkInfo != null) {
						 if (networkInfo.isConnectedOrConnecting()) {
							// A malformed url throws MalformedURLException, which is an
							// IOException, so it is reported as ConnectToUrlFailed rather than
							// GeneralException.
							HttpURLConnection con = (HttpURLConnection)((new URL(url)).openConnection());
							// This sets the process-wide default for every HttpURLConnection, not
							// only for this one.
							HttpURLConnection.setFollowRedirects(true);
							con.setConnectTimeout(30000); // 30 second timeout
							con.setReadTimeout(30000); // 30 second timeout
							con.connect();
							
							// need to check response codes, as you can get errors like "400 Bad Request",
							// and the GET won't cause a failure. we consider any 2xx code to indicate success.
							final int responseCode = con.getResponseCode();
							// Only the status code is needed, so the connection is closed before
							// the code is interpreted.
							con.disconnect();
							
							// Only codes 200 to 299 count. 204 gives Success, while 304 or 404
							// gives InvalidResponseCodeReturned.
							final PingUrlResult result =
							        responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_OK + 100
							        ? PingUrlResult.Success : PingUrlResult.InvalidResponseCodeReturned;
							Logger.info("RalnevanWebViewUtils", "Response Code for " + responseCode + " -> " +
									(result == PingUrlResult.Success ? "ok" : "not ok"));
							return result;
						} else { // Not connected
							Logger.info("RalnevanWebViewUtils", "Network not connected.");
							return PingUrlResult.NetworkNotConnected;
						}
					} else {
						// no network
						Logger.info("RalnevanWebViewUtils", "No network");
						return PingUrlResult.NetworkUnavailable;
					}
				} else {
					Logger.info("RalnevanWebViewUtils", "No ConnectivityManager");
					return PingUrlResult.NoConnectivityManager;
				}
			} else {
				Logger.info("RalnevanWebViewUtils", "No Context");
				return PingUrlResult.NoContext;
			}
		} catch (IOException e) {
			Logger.warn("RalnevanWebViewUtils", "Error checking HTTP response for " + url.toString(), e);
			return PingUrlResult.ConnectToUrlFailed;
		} catch(Exception e) {
			Logger.warn("RalnevanWebViewUtils", "Exception when validating url " + url + "\n", e);
			return PingUrlResult.GeneralException;
		}
	}
	
	/**
	 * Null is ignored, and a failure to close is logged and swallowed.
	 */
	public static void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				Logger.warn("RalnevanWebViewUtils", "Failed to close " + is.getClass().getSimpleName() + " properly.");
			}
		}
	}
	public static void closeStream(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				Logger.warn("RalnevanWebViewUtils", "Failed to close " + os.getClass().getSimpleName() + " properly.");
			}
		}
	}
	
	public enum Trilean {
		On, Off, Unset;
		
		/**
		 * Unset returns the caller's default. On and Off ignore it.
		 */
		public final boolean toBoolean(boolean defaultValue) {
			return (this == Unset) ? defaultValue : (this == On);
		}
	}
	
	public enum Unit {
		DeviceIndependentPixels, UnscaledPixels, Percent;
		
		/**
		 * Success never returns defaultValue.
		 */
		public static Unit fromString(String s, Unit defaultValue) {
			// s must not be null. Each list is matched with a substring test. Pipes in the input
			// become spaces, so a value cannot straddle two alternatives. Percent is tried first.
			Unit returnValue = defaultValue;
			
			s = s.replace('|', ' ');
			if (s.length() == 0) { return returnValue; }
			if ("%|percent|pc".contains(s)) {
				returnValue = Unit.Percent;
			} else if ("pixels|px|dip".contains(s)) {
				returnValue = Unit.DeviceIndependentPixels;
			} else if ("unscaledpixels|upx|ddp".contains(s)) {
				returnValue = Unit.UnscaledPixels;
			}
			
			return returnValue;
		}
	}
	
	public final static class IntegerValue {
		private int value = 0;
		private Unit unit = Unit.DeviceIndependentPixels;
		
		public IntegerValue(int i, Unit u) {
			this.value = i;
			this.unit = u;
		}
		
		/**
		 * The result is truncated toward zero. 50 percent of 720 gives 360, 11 dip at scale 1.5
		 * gives 16, and 11 unscaled pixels stays 11.
		 */
		public final int toPixels(int pixelsTotal, float scale) {
			int returnValue = 0;
			switch(unit) {
			case Percent:
				returnValue = (int)(0.01f * value * pixelsTotal);
				break;
			case UnscaledPixels:
				returnValue = value;
				break;
			default: // DeviceIndependentPixels
				returnValue =  (int)(value * scale);
				break;
			}
			
			return returnValue;
		}
		
		/**
		 * The layout is a presence flag, then the value, then the unit name. readFromParcel must
		 * read the same fields in the same order.
		 */
		public static void writeToParcel(IntegerValue iv, Parcel out) {
			if (iv == null) {
				out.writeInt(0);
			} else {
				out.writeInt(1);
				out.writeInt(iv.value);
				out.writeString(iv.unit.name());
			}
		}
		
		public static IntegerValue readFromParcel(Parcel in) {
			IntegerValue iv = null;
			// A zero flag means null was written, and no further fields follow it.
			if (in.readInt() != 0) {
				int value = in.readInt();
				try {
					// A unit name that matches no enum constant gives null instead of throwing.
					Unit r = Unit.valueOf(in.readString());
					iv = new IntegerValue(value, r);
				} catch (IllegalArgumentException e) {
					// didn't match an enum value
					Logger.error("RalnevanWebViewUtils", "Failed to read IntegerValue unit from parcel! (value is " + value + ")");
				}
			}
			
			return iv;
		}
	}
	
	/**
	 * JavaScriptInjector builds JavaScript code to be injected into the web view
	 * after the document is loaded.
	 * 
	 * @warning The injector assumes that the currently loaded document is properly
	 * setup to receive these injected commands. For example, it will assume
	 * that JSUIWindow is loaded if setExperienceState() is called.
	 */
	public final static class JavaScriptInjector {
		/**
		 * Appended script accumulates and is never cleared, so each inject() sends everything
		 * built so far.
		 */
		private StringBuffer script = new StringBuffer();
		private RalnevanWebView webView = null;
		private Activity activity = null;
		
		public JavaScriptInjector(RalnevanWebView wv, Activity a) {
			webView = wv;
			activity = a;
		}
		
		/**
		 * Injects the collected script on the UI thread after a one millisecond delay.
		 */
		public final void inject() {
			// The script is read when the task runs, so anything appended between inject() and the
			// timer firing is included. activity must be non-null whenever webView is.
			if (webView != null) {
				Timer t = new Timer();
				TimerTask tt = new TimerTask() {
					@Override
					public final void run() {
						// The TimerTask runs on the Timer's own thread, so the WebView call is
						// moved to the UI thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								webView.injectScript(script.toString());
							}
						});
					}
				};
				t.schedule(tt, 1); // one millisecond
			} else {
				Logger.error("RalnevanWebViewUtils", "Web view in JavaScriptInjector is null, unable to inject!");
			}
		}
		
		public final JavaScriptInjector setExperienceState(
				Experience currentExperience, JSONObject options,
				Tab currentTab, JSONObject tabOptions, Tab lastTab) {
			// JSUIWindow must be loaded into the document in order for this to work
			script.append("JSUIWindow.experienceName='")
					.append(RalnevanWebViewUtils.escapeForJsString(currentExperience != null ? currentExperience.getName() : ""))
					.append("';");
			
			// Options are emitted as JSON object literals, and null becomes an empty object.
			script.append("JSUIWindow.experienceOptions=")
					.append(options != null ? options.toString() : "{}")
					.append(";");
			
			script.append("JSUIWindow.tabName='")
					.append(RalnevanWebViewUtils.escapeForJsString(currentTab != null ? currentTab.getName() : ""))
					.append("';");
			
			script.append("JSUIWindow.tabOptions=")
					.append(tabOptions != null ? tabOptions.toString() : "{}")
					.append(";");
			
			script.append("JSUIWindow.lastTabPresented='")
					.append(RalnevanWebViewUtils.escapeForJsString(lastTab != null ? lastTab.getName() : ""))
					.append("';");
			
			return this;
		}
		
		public final JavaScriptInjector notifyExperienceLaunched() {
			// JSUIWindow must be loaded into the document in order for this to work
			script.append("(JSUIWindow.onExperienceLaunched||function(){})();");
			return this;
		}
		
		/**
		 * Calls JSUIWindow.onTabPresented, if it is defined, with the given tab name.
		 */
		public final JavaScriptInjector notifyTabPresented(String tabName) {
			// A null tabName is sent as an empty string.
			script.append("(JSUIWindow.onTabPresented||function(){})(")
					.append("'" + RalnevanWebViewUtils.escapeForJsString(tabName) + "'")
					.append(");");
			return this;
		}
		
		/**
		 * Calls JSUIWindow.onShown, if it is defined.
		 */
		public final JavaScriptInjector notifyShown() {
			script.append("(JSUIWindow.onShown||function(){})();");
			return this;
		}
	}
}
