/*
 * Asks the bank endpoint to create a credit transaction for a single item bought in-app. It builds
 * a JSON body, POSTs it to bank/credit through a client from a connection created for the store
 * visit id, and signs it with bank auth built from the session id and app key. Replies go to
 * TransactionCallback: a transaction id on success, the raw response when success is false or
 * unreadable, and an Error on transport failure.
 */
package com.ralnevan.ww.android.bank.credit;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.http.RalnevanJsonHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ConnectionFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.JsonRequestBody;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class BankCredit {
	private static String TAG = "USBankCredit";

	public static void createTransaction(final String comment, final String itemSku, final String inappReceipt,
	    final IBankAnalyticsManager baManager, final boolean retry, final TransactionCallback callback) {
		Logger.verbose(TAG, "createTransaction");

		try {
			final JSONObject data = new JSONObject();
			data.put("comment", comment);
			final JSONObject item = new JSONObject();
			item.put("sku", itemSku);
			// Quantity is always 1 for each call.
			item.put("quantity", 1);
			data.put("item", item);
			data.put("receipt", inappReceipt);
			data.put("os", "Android");
			data.put("storvisitid", baManager.getStorVisitId());
			// Sent as 1 or 0 rather than a JSON boolean.
			data.put("retry", retry ? 1 : 0);

			final JsonRequestBody postData = new JsonRequestBody(data.toString());
			final ConnectionFactory connFactory = RalnevanImpl.RalnevanState.createConnection(baManager.getStorVisitId());
			final NetworkClient client = connFactory.createClient(2);
			client.setAuthorization(NetworkUtils.createBankAuth(RalnevanImpl.RalnevanState.getConfig().getSessionId(), Ralnevan
			    .getInstance().getAppKey()));

			final HttpRequest request = new HttpRequest();
			request.setMethod("POST");
			request.setPath("bank/credit");
			request.setBody(postData);
			client.send(request, new RalnevanJsonHttpResponseHandler(client, request) {
				@Override
				public void onSuccess(final JSONObject response) {
					Logger.verbose("RalnevanJsonHttpResponseHandler", "createTransaction onSuccess " + response.toString());
					try {
						// getBoolean throws when "success" is missing or not boolean-like. A true
						// success without "transaction_id" also throws in getString. Both reach
						// onFailure with the raw response.
						final boolean success = response.getBoolean("success");
						if (success) {
							final String tid = response.getString("transaction_id");
							callback.onTransactionId(tid);
						} else {
							callback.onFailure(response);
						}
					} catch (final JSONException e) {
						Logger.error("RalnevanJsonHttpResponseHandler", "createTransaction with exception", e);
						callback.onFailure(response);
					}
				}

				@Override
				public void onFailure(final Error error, final JSONObject errorResponse) {
					Logger.verbose("RalnevanJsonHttpResponseHandler", "createTransaction with error " + error.toString());
					// Only the Error is passed on; errorResponse is not given to the callback.
					callback.onError(error);
				}
			});
		} catch (final JSONException e) {
			// In this branch and the encoding branch nothing reaches the callback, so the caller
			// hears nothing.
			Logger.verbose(TAG, "createTransaction exception:" + e);
			e.printStackTrace();
		} catch (final UnsupportedEncodingException e) {
			Logger.verbose(TAG, "createTransaction exception:" + e);
			e.printStackTrace();
		} catch (final InvalidCredentialsConfigurationException e) {
			Logger.verbose(TAG, "createTransaction exception:" + e);
			e.printStackTrace();
			// Rethrown unchecked to the caller, on the same thread, before any request is sent.
			throw new RuntimeException("Credentials are invalid");
		}
	}

	public interface TransactionCallback {
		public void onTransactionId(String transactionId);

		public void onFailure(JSONObject jsonResponse);

		public void onError(Error error);
	}

}
