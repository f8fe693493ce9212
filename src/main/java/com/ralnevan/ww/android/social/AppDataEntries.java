/*
 * Reads, writes and deletes per-user key/value app data at one app-data URL built from the secret
 * and app id, with the HTTP method choosing the operation: GET reads, POST with a JSON body
 * writes, DELETE removes. Each static method builds an HttpRequest and sends it on a new
 * connection from the given factory. Results reach the caller's callback asynchronously, through
 * an anonymous JsonResponseListener. Field names travel as a comma-joined "fields" query
 * parameter. Invalid parameters and credential problems are thrown to the caller rather than
 * passed to the callback.
 */
package com.ralnevan.ww.android.social;

import android.text.TextUtils;

import com.ralnevan.common.android.social.CommonAppdata;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.ConnectionFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.StringRequestBody;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppDataEntries {

	/**
	 * Reads the stored values for one user. A null or empty fields list sends no fields parameter
	 * at all, so no key filter is applied on the request.
	 */
	public static void getEntries(final String userId, final List<String> fields, ConnectionFactory conn, final String secret, String appId,
			final CommonAppdata.IGetEntriesCallback callback) throws InvalidParameterException, InvalidCredentialsConfigurationException {
		NetworkClient netConn = conn.createConnection(1);
		netConn.setUrl(NetworkUtils.getAppdataUrl(secret, appId));

		HttpRequest request = new HttpRequest();
		request.setMethod("GET");
		if (fields != null && fields.size() > 0) {
			request.addQueryParam("fields", TextUtils.join(",", fields));
		}

		netConn.send(request, new JsonResponseListener() {

			@Override
			public void onSuccess(final JSONObject response) {
				try {
					Logger.debug("RalnevanJsonHttpResponseHandler", "getEntries - response from server:" + response);
					// The reply must nest values under "entry" and then under the user id. A
					// missing "entry" throws and is reported as INVALID_DATA, while a missing user
					// id is not treated as an error.
					JSONObject data = response.getJSONObject("entry");
					JSONObject userData = data.optJSONObject(userId);
					HashMap<String, String> values = new HashMap<String, String>();
					// When there is no data for this user, the call still reports success and
					// passes an empty map, not null, so callers can iterate without a null check.
					if (userData == null) {
						Logger.debug("RalnevanJsonHttpResponseHandler", "getEntries - data not found for user id: " + userId);
						callback.onEntries(SimpleAPIStatus.success, null, values);
					} else {
						Iterator<String> keys = userData.keys();
						while (keys.hasNext()) {
							String name = keys.next();
							// Each value is read with getString. If any key's value cannot be
							// read, the exception abandons the keys collected so far and the whole
							// reply becomes an INVALID_DATA error.
							String value = userData.getString(name);
							values.put(name, value);
						}
						callback.onEntries(SimpleAPIStatus.success, null, values);
					}
				} catch (JSONException e) {
					Logger.error("RalnevanJsonHttpResponseHandler", "getEntries - response from server had invalid data: " + response, e);
					Error err = new Error(ErrorMap.INVALID_DATA, e);
					callback.onEntries(SimpleAPIStatus.error, err, null);
				}
			}

			@Override
			public void onFailure(Error error, JSONObject response) {
				Logger.error("RalnevanJsonHttpResponseHandler", "getEntries - request failure", error);
				callback.onEntries(SimpleAPIStatus.error, error, null);
			}

		});
	}

	/**
	 * Writes the given pairs, and a null map is rejected before any connection is made. The key
	 * set is sent twice: {a=1, b=2} gives a fields parameter listing a and b, plus the body
	 * {"a":"1","b":"2"}.
	 */
	public static void updateEntries(final Map<String, String> entries, final ConnectionFactory conn, final String secret, String appId, final CommonAppdata.IUpdateEntriesCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		if (entries == null) {
			throw new InvalidParameterException();
		}
		NetworkClient netConn = conn.createConnection(1);
		netConn.setUrl(NetworkUtils.getAppdataUrl(secret, appId));

		HttpRequest request = new HttpRequest();
		request.setMethod("POST");
		request.addQueryParam("fields", TextUtils.join(",", entries.keySet()));
		JSONObject jsonEntries = new JSONObject();
		for (String key : entries.keySet()) {
			String value = entries.get(key);
			try {
				jsonEntries.put(key, value);
			} catch (JSONException e) {
				// A put failure is not reported through the callback; it escapes to the caller as
				// an unchecked exception.
				throw new RuntimeException(e);
			}
		}
		try {
			request.setBody(new StringRequestBody(jsonEntries.toString()));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported encoding exception");
		}
		netConn.send(request, new JsonResponseListener() {

			@Override
			public void onSuccess(JSONObject response) {
				Logger.debug("RalnevanJsonHttpResponseHandler", "updateEntries response from server:" + response);
				// The success list is built from the caller's map when the reply arrives, not from
				// the reply, which is only logged.
				ArrayList<String> fieldList = new ArrayList<String>(entries.keySet());
				callback.onUpdated(SimpleAPIStatus.success, null, fieldList);
			}

			@Override
			public void onFailure(Error error, JSONObject response) {
				Logger.error("RalnevanJsonHttpResponseHandler", "updateEntries request failure", error);
				callback.onUpdated(SimpleAPIStatus.error, error, null);
			}
		});
	}

	/**
	 * Deletes the named fields. A null list throws, while an empty list is sent with an empty
	 * fields parameter.
	 */
	public static void deleteEntries(final List<String> fields, final ConnectionFactory conn, final String secret, String appId, final CommonAppdata.IDeleteEntriesCallback callback)
			throws InvalidParameterException, InvalidCredentialsConfigurationException {
		if (fields == null) {
			throw new InvalidParameterException();
		}
		NetworkClient netConn = conn.createConnection(1);
		netConn.setUrl(NetworkUtils.getAppdataUrl(secret, appId));

		HttpRequest request = new HttpRequest();
		request.setMethod("DELETE");
		request.addQueryParam("fields", TextUtils.join(",", fields));

		netConn.send(request, new JsonResponseListener() {

			@Override
			public void onSuccess(JSONObject response) {
				Logger.debug("RalnevanJsonHttpResponseHandler", "updateEntries response from server:" + response);
				// On success, the requested field names are echoed back from the caller's list;
				// the reply body is only logged.
				ArrayList<String> fieldList = new ArrayList<String>(fields);
				callback.onUpdated(SimpleAPIStatus.success, null, fieldList);
			}

			@Override
			public void onFailure(Error error, JSONObject response) {
				Logger.error("RalnevanJsonHttpResponseHandler", "updateEntries request failure", error);
				callback.onUpdated(SimpleAPIStatus.error, error, null);
			}
		});
	}

}
