/*
 * Handles the reply to a pending-transactions request. It collects the entries of the reply's
 * transactions array as strings and passes that list to a Debit callback, and it forwards server
 * errors unchanged. The request and client are only handed on to the base handler.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.webview.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class PendingTransactionsHandler extends BankHttpResponseHandler {
	final private Debit.OnGetTransactionIdsComplete callback;
	
	PendingTransactionsHandler(NetworkClient client, HttpRequest request, Debit.OnGetTransactionIdsComplete callback) {
		super(client, request);
		this.callback = callback;
	}
	
	@Override
	public void onSuccess(JSONObject result) {
		Logger.debug("RalnevanJsonHttpResponseHandler", "getPendingTransactions - success");

		// optJSONArray returns null when the key is missing or is not an array. The loop guard
		// below turns that case into an empty list instead of an error.
		JSONArray array = result.optJSONArray("transactions");

		final ArrayList<String> transactionIds = new ArrayList<String>();			
		for (int i = 0; array != null && i < array.length(); i++) {
			// optString gives each entry's string form, so entries that are not strings do not
			// stop the loop.
			transactionIds.add(array.optString(i));
		}
		callback.onSuccess(transactionIds);
	}
	
	@Override
	public void onError(Error error, JSONObject response) {
		Logger.error("RalnevanJsonHttpResponseHandler", "getPendingTransactions - error", error);		
		callback.onError(error);
	}
}
