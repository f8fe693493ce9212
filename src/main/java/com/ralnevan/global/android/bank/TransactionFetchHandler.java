/*
 * Turns the reply to a single-transaction request into a Transaction for a Debit callback, and
 * forwards server errors unchanged. The request and client are only handed on to the base handler.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.webview.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;

import org.json.JSONException;
import org.json.JSONObject;

final class TransactionFetchHandler extends BankHttpResponseHandler {
	final private Debit.OnProcessTransactionComplete callback;
	
	TransactionFetchHandler(NetworkClient client, HttpRequest request, Debit.OnProcessTransactionComplete callback) {
		super(client, request);
		this.callback = callback;
	}
	
	@Override
	public void onSuccess(JSONObject result) {
		Logger.debug("RalnevanJsonHttpResponseHandler", "getTransaction - success");
		final Transaction trans = new Transaction();
		// The return after a parse failure keeps onSuccess from also firing with a partly filled
		// Transaction. The caller receives only the invalid-data error.
		try {
			trans.setFromJson(result);
		} catch (JSONException e) {
			Logger.error("RalnevanJsonHttpResponseHandler", e.getMessage(), e);
			callback.onError(new Error(ErrorMap.INVALID_DATA, e));
			return;
		}
		callback.onSuccess(trans);
	}
	
	@Override
	public void onError(Error error, JSONObject response) {
		Logger.error("RalnevanJsonHttpResponseHandler", "getTransaction - error", error);
		// The reply body that came with the error is not used; only the error reaches the
		// callback.
		callback.onError(error);
	}
}
