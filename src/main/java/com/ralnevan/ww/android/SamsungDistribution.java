package com.ralnevan.ww.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.WindowManager;

import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.InstallerInfo;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ContentClient;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.TextResponseListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SamsungDistribution {
	/**
	 * Compared with the installer package name reported by InstallerInfo.
	 */
	private static final String SAMSUNG_APPS_MARKET_PACKAGE_NAME = "mobagegamehub-gs2";
	private static final String TAG = "SamsungDistribution";
	/**
	 * An empty object means "not loaded yet". Both createInstance and isDistributedOnSamsungApps
	 * test for that with keys().hasNext().
	 */
	private static JSONObject samsungAppsJson = new JSONObject();

	public static boolean isSamsung(final Context context) {
		final String installerPkg = InstallerInfo.getInstallerPackageName(context);
		// Because && short-circuits, the package-manager query runs only when the installer name
		// matches.
		final boolean isSamsung = SAMSUNG_APPS_MARKET_PACKAGE_NAME.equals(installerPkg) && isSamsungAppsInstalled(context);
		Logger.debug(TAG, "isSamsung() :" + isSamsung);
		return isSamsung;
	}

	/**
	 * On each path shown, distributionCallback.onReady is called once with a fresh instance that
	 * holds no state. The outcome of the load is seen only through samsungAppsJson.
	 */
	public static void createInstance(final Context context, final DistributionCallback distributionCallback) {
		Logger.debug(TAG, "start createInstance()");
		final SamsungDistribution distribution = new SamsungDistribution();

		final String installerPkg = InstallerInfo.getInstallerPackageName(context);
		if (SAMSUNG_APPS_MARKET_PACKAGE_NAME.equals(installerPkg) && isSamsungAppsInstalled(context)) {
			// The fetch starts only while the config is empty. Calls made before the first load
			// finishes each start their own fetch. A loaded but empty JSON object also counts as
			// not loaded, so it is fetched again next time.
			if (!samsungAppsJson.keys().hasNext()) {
				final ConfigCallback configCallback = new ConfigCallback() {
					@Override
					public void onResult(final SimpleAPIStatus status, final JSONObject result) {
						// On error the config stays empty, so a later createInstance tries again.
						// Until then isDistributedOnSamsungApps returns false.
						if (status.equals(SimpleAPIStatus.error)) {
							distributionCallback.onReady(distribution);
						} else {
							setSamsungAppsJSON(result);
							distributionCallback.onReady(distribution);
						}
					}
				};

				// Fetch the content URL first, then load the Samsung Apps configuration from it.
				final ContentClient client = new ContentClient();
				client.setContentUrl("");
				final HttpRequest request = new HttpRequest();
				request.setMethod("GET");
				request.setPath("http://config.example/app/1.0s/gamehub/configuration.json");
				client.send(request, new TextResponseListener() {
					@Override
					public void onFailure(final Throwable error, final String message) {
						configCallback.onResult(SimpleAPIStatus.error, null);
					}

					@Override
					public void onSuccess(final String response) {
						try {
							// A blank body counts as a failure before any parsing is tried.
							if (response == null || response.trim().length() == 0) {
								configCallback.onResult(SimpleAPIStatus.error, null);
								return;
							}

							final JSONObject jsonObject = new JSONObject(response);
							// getString throws JSONException when "contentUrl" is missing, and the
							// catch below turns that into the error result.
							final String contentUrl = jsonObject.getString("contentUrl");
							// The same client carries the new content URL into the second request,
							// which sets only a relative path.
							client.setContentUrl(contentUrl);

							final HttpRequest request = new HttpRequest();
							request.setPath("/Content/conf/SamsungApps.json");
							client.send(request, new TextResponseListener() {
								@Override
								public void onFailure(final Throwable error, final String message) {
									configCallback.onResult(SimpleAPIStatus.error, null);
								}

								@Override
								public void onSuccess(final String response) {
									try {
										// A body that fails to parse falls into the catch and is
										// reported as an error, so onReady still runs.
										final JSONObject jsonObject = new JSONObject(response);
										configCallback.onResult(SimpleAPIStatus.success, jsonObject);
									} catch (final JSONException e) {
										Logger.error(TAG, e.getMessage(), e);
										configCallback.onResult(SimpleAPIStatus.error, null);
									}
								}
							});
						} catch (final JSONException e) {
							Logger.error(TAG, e.getMessage(), e);
							configCallback.onResult(SimpleAPIStatus.error, null);
						}
					}
				});
			} else {
				distributionCallback.onReady(distribution);
			}
		} else {
			distributionCallback.onReady(distribution);
		}
	}

	/**
	 * True only when the installer matches, the config is already loaded, and
	 * config[bundleId].display has a non-null entry for the current screen size. Before
	 * createInstance has loaded the config this is always false. A missing "display" object
	 * throws, which also yields false.
	 */
	public static boolean isDistributedOnSamsungApps(final Context context, final String bundleId) {

		final String installerPkg = InstallerInfo.getInstallerPackageName(context);
		boolean isDistributedOnSamsungApps = false;

		if (SAMSUNG_APPS_MARKET_PACKAGE_NAME.equals(installerPkg)) {
			if (samsungAppsJson.keys().hasNext()) {
				final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// Builds the lookup key as width "x" height, e.g. 720 and 1280 give "720x1280".
				// The config's display keys must use this exact form.
				final String display = "" + wm.getDefaultDisplay().getWidth() + "x" + wm.getDefaultDisplay().getHeight();

				try {

					// isNull is true for a missing key or an explicit JSON null. getJSONObject
					// throws when "display" is absent or is not an object, and that ends in the
					// false branch.
					if (!samsungAppsJson.isNull(bundleId)
					    && !samsungAppsJson.getJSONObject(bundleId).getJSONObject("display").isNull(display)) {
						isDistributedOnSamsungApps = true;
					} else {
						isDistributedOnSamsungApps = false;
					}
				} catch (final JSONException e) {
					isDistributedOnSamsungApps = false;
				}
			}
		}

		Logger.debug(TAG, "isDistributedOnSamsungApps() :" + isDistributedOnSamsungApps);
		return isDistributedOnSamsungApps;
	}

	private static boolean isSamsungAppsInstalled(final Context context) {
		boolean samsung = false;

		// Query for activities handling the Samsung Apps URI scheme; any match
		// means the Samsung Apps store is installed.
		final Intent samsungAppIntent = new Intent();
		samsungAppIntent.setData(Uri.parse("samsungapps://ProductDetails/"));
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> activities = packageManager.queryIntentActivities(samsungAppIntent, 0);
		if (activities.size() > 0) {
			samsung = true;
		}

		Logger.debug(TAG, "isSamsungAppsInstalled(): " + samsung);
		return samsung;
	}

	public static Uri getSamsungAppsUrl(final Context context, final String pkgName) {
		Uri uri;
		if (isSamsungAppsInstalled(context) && isSamsung(context)) {
			uri = Uri.parse("samsungapps://ProductDetails/" + pkgName);
		} else {
			uri = Uri.parse("market://details?id=" + pkgName);
		}
		Logger.debug(TAG, "getSamsungAppsUrl(): " + uri);
		return uri;
	}

	/**
	 * Swaps the reference. A non-empty json makes later checks treat the config as loaded.
	 */
	private static void setSamsungAppsJSON(final JSONObject json) {
		Logger.debug(TAG, "setSamsungAppsJSON: " + json.toString());
		samsungAppsJson = json;
	}

	public interface DistributionCallback {
		public void onReady(SamsungDistribution distribution);
	}

	/**
	 * Internal bridge that funnels every outcome of the two requests into onReady.
	 */
	interface ConfigCallback {
		public void onResult(SimpleAPIStatus status, JSONObject result);
	}

}
