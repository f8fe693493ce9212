/*
 * Fetches inventory item data with GET requests to the bank inventory path, asking for a fixed set
 * of fields. It hands the parsed ItemData objects to Inventory callbacks together with a success
 * or error status. A static initializer registers a new instance as the Inventory backend, so that
 * registration happens only once this class is loaded. Both lookups build a credentialed client
 * the same way, and a credentials configuration failure is thrown as a RuntimeException rather
 * than sent to the callback. The multi-id lookup joins the ids into one comma-separated path
 * segment, while the single lookup puts its id straight into the path.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.webview.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class InventoryServiceImpl implements InventoryService{
	static{
			Inventory.setBackend(new InventoryServiceImpl());
	}

	@Override
	public void getItem(final String itemId, final Inventory.IGetItemForIdCallback callback){

		final String path =  "bank/inventory/@app/" + itemId;
		NetworkClient client = null;
		try {
			client = RalnevanState.createDefaultConnection().getClient(2);
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.verbose("InventoryImpl", "getItem exception:", e);
			// Only a fixed message travels with the thrown exception; the original cause is logged
			// just above.
			throw new RuntimeException("Credentials are invalid");
		}

		// Credentials are built from the configured credential settings and the app key, as in
		// every bank request here.
		client.setCredentials(NetworkUtils.createCredentials(RalnevanState.getConfig().getCredentialConfig(), Ralnevan.getInstance().getAppKey()));

		HttpRequest request = new HttpRequest();
		BankHttpResponseHandler handler;

		request.setMethod("GET");
		request.setPath(path);
		// Limits the reply to these six fields, joined by StringUtil into a single fields query
		// value.
		final List<String> fields = Arrays.asList("id", "name", "value", "description", "imageUrl" ,"iapEnabled");
		request.addQueryParam("fields", StringUtil.join(fields));

		handler = new BankHttpResponseHandler(client, request) {
			@Override
			public void onSuccess(JSONObject response) {
				Logger.debug("RalnevanJsonHttpResponseHandler", "getItem onSuccess "+(response != null ? response.toString() : "with a null response value"));
				try {
					// Uses only the first element of the entry array. A missing or empty entry
					// array raises JSONException, which becomes an unexpected-response error with
					// a null item.
					JSONObject itemJSON = response.getJSONArray("entry").getJSONObject(0);
					ItemData item = new ItemData();
					item.setFromJson(itemJSON);
					callback.onComplete(SimpleAPIStatus.success, null, item);
				} catch (JSONException exception) {
					Logger.error("RalnevanJsonHttpResponseHandler", "getItem onSuccess with exception:", exception);
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, exception), null);
				}
			}

			@Override
			public void onError(Error error, JSONObject response) {
				Logger.verbose("RalnevanJsonHttpResponseHandler", "onError "+error.getCode());
				callback.onComplete(SimpleAPIStatus.error, error, null);
			}
		};

		client.send(request, handler);
	}

	@Override
	public void getItemsForIds(List<String> itemIdsToRetrieve, final Inventory.IGetItemsForIdsCallback callback) {
		//validate the arguments
		if(itemIdsToRetrieve== null || itemIdsToRetrieve.isEmpty()){
			callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, null), new ArrayList<ItemData>() );
			return;
		}

		final String path =  buildGetItemsForIdsString(itemIdsToRetrieve);
		NetworkClient client;
		try {
			client = RalnevanState.createDefaultConnection().getClient(2);
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.error("InventoryImpl", "getItemsForIds exception:", e);
			throw new RuntimeException("Credentials are invalid");
		}
		
		client.setCredentials(NetworkUtils.createCredentials(RalnevanState.getConfig().getCredentialConfig(), Ralnevan.getInstance().getAppKey()));

		final HttpRequest request = new HttpRequest();
		BankHttpResponseHandler handler;

		request.setMethod("GET");
		request.setPath(path);
		final List<String> fields = Arrays.asList("id", "name", "value", "description", "imageUrl" ,"iapEnabled");
		request.addQueryParam("fields", StringUtil.join(fields));

		handler = new BankHttpResponseHandler(client, request) {
			@Override
			public void onSuccess(JSONObject response) {
				Logger.debug("RalnevanJsonHttpResponseHandler", "getItemsForIds onSuccess "+(response != null ? response.toString() : "with a null response value"));
				ArrayList<ItemData> result = new ArrayList<ItemData>();
				try {

					// Items are parsed in server order into result.
					JSONArray itemsJSON = response.getJSONArray("entry");
					for(int i = 0 ; i < itemsJSON.length() ; ++i) {
						JSONObject itemJSON = itemsJSON.getJSONObject(i);
						ItemData item = new ItemData();
						item.setFromJson(itemJSON);
						result.add(item);
					}

					callback.onComplete(SimpleAPIStatus.success, null, result);
				} catch (JSONException exception) {
					Logger.verbose("RalnevanJsonHttpResponseHandler", "getItemsForIds success response with parsing error ", exception);
					// If parsing fails partway, the items already parsed are still passed along
					// with the error status. For example, if the third entry is malformed, the
					// first two arrive.
					callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE, exception), result);
				}

			}

			@Override
			public void onError(Error error, JSONObject response) {
				Logger.verbose("RalnevanJsonHttpResponseHandler", "onError "+error.getCode());
				// On a server error the list is empty rather than null, matching the
				// invalid-argument case.
				callback.onComplete(SimpleAPIStatus.error, error, new ArrayList<ItemData>());
			}
		};

		client.send(request, handler);
	}
	
	
	private String buildGetItemsForIdsString(List<String> itemIdsToRetrieve){
		StringBuilder finalRequestString = new StringBuilder();
		
		//for each entry, append the value, then append a ","
		for(String itemId : itemIdsToRetrieve){
			finalRequestString.append(itemId+",");
		}
		//return the substring from 0 to length-1 to remove the final ','
		return "bank/inventory/@app/" + finalRequestString.substring(0,finalRequestString.length()-1);
	}
}
