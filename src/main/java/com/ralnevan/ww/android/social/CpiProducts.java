/*
 * Loads a catalogue of CPI products from the server and opens a chosen product's store page.
 * fetchProducts waits for a distribution helper to become ready, then requests the product menu
 * for this app key. It filters the returned array per device before passing CPIProduct objects to
 * the caller. openProductInMarket first requests the product's tracking URL, and only after that
 * succeeds does it launch a VIEW intent for the details link. Configuration and network errors
 * reach the callbacks rather than being thrown.
 */
package com.ralnevan.ww.android.social;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.CPIProduct;
import com.ralnevan.ww.android.SamsungDistribution;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches CPI products and allows a product to be opened in the market.
 */
public final class CpiProducts {

	/**
	 * Receives the product list with a null error on success, or an error with a null list.
	 */
	public interface ProductListCallback {

		public void onResult(SimpleAPIStatus retval, Error error, List<CPIProduct> products);
	}

	/**
	 * Receives a success status with a null error, or an error status with the error.
	 */
	public interface OpenProductCallback {

		public void onResult(SimpleAPIStatus retval, Error err);
	}

	/**
	 * Fetches the CPI product list. On Samsung devices only products that are distributed on
	 * Samsung Apps are returned.
	 * 
	 * @param productCallback
	 *            the callback to execute after the products have been fetched.
	 */
	public static void fetchProducts(final ProductListCallback productCallback) {
		// All work happens inside onReady, so nothing is requested until the helper created at the
		// end of this method calls back.
		final SamsungDistribution.DistributionCallback samsungCallback = new SamsungDistribution.DistributionCallback() {

			@Override
			public void onReady(final SamsungDistribution distribution) {
				final ProductListCallback callback = productCallback;
				try {
					final HttpRequest request = new HttpRequest();
					request.setMethod("GET");

					NetworkClient conn = RalnevanState.createDefaultConnection().createConnection(1);
					final String cpiMenuUrl = NetworkUtils.getCpiMenuUrl(Ralnevan.getInstance().getServerMode().getSocialServerUrl(), Ralnevan.getInstance().getAppKey());
					conn.setUrl(cpiMenuUrl);

					// The menu reply is a JSON array, so this listener overrides onArraySuccess
					// rather than onSuccess.
					conn.send(request, new JsonResponseListener() {

						@Override
						public void onArraySuccess(final JSONArray response) {
							try {
								final ArrayList<CPIProduct> result = new ArrayList<CPIProduct>();
								final int size = response.length();
								for (int i = 0; i < size; i++) {
									final JSONObject item = response.getJSONObject(i);
									// The device check runs for every item. On a matching device,
									// an item whose app_key fails the distribution check is
									// dropped, and an item missing app_key throws and fails the
									// whole list.
									if (SamsungDistribution.isSamsung(RalnevanState.getContext())
											&& !SamsungDistribution.isDistributedOnSamsungApps(RalnevanState.getContext(), item.getString("app_key"))) {
										continue;
									}
									final CPIProduct product = new CPIProduct();
									product.populateFromJson(item);
									result.add(product);
								}
								callback.onResult(SimpleAPIStatus.success, null, result);
							} catch (final JSONException e) {
								Logger.error("RalnevanJsonHttpResponseHandler", "Error parsing response:", e);
								// Any malformed item discards the products built so far and
								// reports SERVER_UNEXPECTED_RESPONSE.
								final Error error = new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, e);
								callback.onResult(SimpleAPIStatus.error, error, null);
							}
						}

						@Override
						public void onFailure(final Error error, final JSONObject body) {
							callback.onResult(SimpleAPIStatus.error, error, null);
						}
					});

				} catch (final InvalidCredentialsConfigurationException e) {
					Logger.error("CPIProducts", "Invalid config", e);
					final Error error = new Error(ErrorMap.INVALID_CONFIGURATION, e);
					callback.onResult(SimpleAPIStatus.error, error, null);
				}
			}
		};
		SamsungDistribution.createInstance(RalnevanState.getContext(), samsungCallback);
	}

	/**
	 * Opens a product in the marketplace. Requests the product's tracking url first and then opens
	 * the product details uri. On Samsung devices the details uri is converted to the Samsung Apps
	 * format.
	 * 
	 * @param product
	 *            the product to open in market.
	 * @param callback
	 *            the callback to execute when the request has completed.
	 */
	public static void openProductInMarket(final CPIProduct product, final OpenProductCallback callback) {
		try {
			// The details URL is read up front and captured for the listener, but only the
			// tracking URL is requested, and the tracking reply's body is ignored.
			final String uri = product.getDetailsUrl();

			final HttpRequest request = new HttpRequest();
			request.setMethod("GET");

			NetworkClient conn = RalnevanState.createDefaultConnection().createConnection(1);
			conn.setUrl(product.getTrackingUrl());

			conn.send(request, new JsonResponseListener() {

				@Override
				public void onSuccess(JSONObject response) {
					final Context context = RalnevanState.getContext();
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri detailsUri = Uri.parse(uri);
					// On a matching device, the store link is rebuilt from the details URL's id
					// query parameter. For example, a link ending in ?id=com.example.game becomes
					// a link built from com.example.game.
					if (SamsungDistribution.isSamsung(context)) {
						detailsUri = SamsungDistribution.getSamsungAppsUrl(context, detailsUri.getQueryParameter("id"));
					}
					Logger.debug("RalnevanJsonHttpResponseHandler", "Open game in market from CPI:" + detailsUri.toString());
					intent.setData(detailsUri);
					// The store activity is cleared from the task when the task is reset, so
					// relaunching the app from the launcher returns to the app rather than the
					// store page.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					context.startActivity(intent);
					// Success is reported only after startActivity returns.
					callback.onResult(SimpleAPIStatus.success, null);
				}

				@Override
				public void onFailure(Error error, JSONObject body) {
					callback.onResult(SimpleAPIStatus.error, error);
				}
			});

		} catch (final InvalidCredentialsConfigurationException e) {
			Logger.error("CPIProducts", "Invalid config", e);
			final Error error = new Error(ErrorMap.INVALID_CONFIGURATION, e);
			callback.onResult(SimpleAPIStatus.error, error);
		}
	}
}
