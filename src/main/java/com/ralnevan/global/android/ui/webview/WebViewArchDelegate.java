/*
 * Forwards experience, tab, dismiss, reload and quit requests to one static arch reference, which
 * ClassicWebViewArch sets to itself before handling each bridge message. Every forwarding method,
 * and openUrlExternally, silently does nothing until an arch has been set.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * This class is used to forward Experience-related calls to the web view arch in play.
 */
public final class WebViewArchDelegate {
	/**
	 * Static, so the most recent setArchImpl call wins for all callers; only setArchImpl(null)
	 * clears it.
	 */
	private static RalnevanWebViewArchFactory.ArchContract archImpl = null;
	
	public static void setArchImpl(RalnevanWebViewArchFactory.ArchContract arch) {
		archImpl = arch;
	}
	
	public static void noOp() { }
	
	public static void popExperience() {
		if (null != archImpl)
			archImpl.popExperience();
	}
	
	public static void presentExperience(Activity activity, String experienceName, JSONObject options) {
		if (null != archImpl)
			archImpl.presentExperience(activity, experienceName, options);
	}
	
	public static void presentExperienceWithTab(Activity activity, String experienceName, JSONObject experienceOptions, String tabName, JSONObject tabOptions) {
		if (null != archImpl)
			archImpl.presentExperienceWithTab(activity, experienceName, experienceOptions, tabName, tabOptions);
	}
	
	public static void presentTab(Activity activity, String tabName, JSONObject options) {
		if (null != archImpl)
			archImpl.presentTab(activity, tabName, options);
	}
	
	public static void presentExperience(Activity activity, String experienceName) {
		if (null != archImpl)
			archImpl.presentExperience(activity, experienceName); 
	}
	
	public static void dismissWindowWithShardResult() {
		if (null != archImpl)
			archImpl.dismissWindow(RalnevanWebViewActivityShard.dismissResult());
	}
	
	/**
	 * The arch gets its own copy of the list; sourceList must not be null, since the ArrayList
	 * copy constructor throws on null.
	 */
	public static void dismissWindow(List<String> sourceList) {
		if (null != archImpl) {
			// pass on a copy of the given list
			archImpl.dismissWindow(new ArrayList<String>(sourceList));
		}
	}
	
	public static void noOpAlt() { }
	
	public static void reload() {
		if (null != archImpl)
			archImpl.reloadDocument(); 
	}
	
	public static void quitApplication(Activity activity) {
		if (null != archImpl)
			archImpl.quitApplication(activity);
	}
	
	public static void openUrlExternally(Activity activity, String url) {
		if (null != archImpl) {
			// The arch is only checked, not used: the URL opens through an ACTION_VIEW intent
			// started from the given activity.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}
}
