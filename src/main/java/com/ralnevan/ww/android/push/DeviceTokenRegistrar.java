/*
 * Registers a push device token with the server in a single POST. The body holds the token, the
 * provider, the device's current UTC offset and its default locale. Authorization comes from the
 * app id and secret. The return value only says whether the request was dispatched, and the
 * server's reply is just logged.
 */
package com.ralnevan.ww.android.push;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ConnectionFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.TextResponseListener;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import java.util.Locale;
import java.util.TimeZone;

public final class DeviceTokenRegistrar {
	public static boolean registerDeviceToken(final String deviceToken, final String appId, final String appSecret,
	    final ConnectionFactory connectionFactory) {

		// Only the exact empty string is rejected. A null token is not equal to "" and goes on.
		if ("".equals(deviceToken)) {
			Logger.debug("WWC2DMReceiver",
			    "Registering device token with Ralnevan server. Token is empty. Ignoring this call.");
			return false;
		}

		Logger.debug("WWC2DMReceiver", "Registering device token with Ralnevan server");

		NetworkClient networkClient;
		try {
			networkClient = connectionFactory.createClient(1);
		} catch (final InvalidCredentialsConfigurationException e) {
			// A credentials problem is rethrown unchecked instead of returning false.
			throw new RuntimeException(e);
		}

		networkClient.setAuthorization(NetworkUtils.createCredentials(appId, appSecret));

		final String provider = "GCM";

		final TimeZone tz = TimeZone.getDefault();
		final Locale l = Locale.getDefault();
		String locale = l.toString();
		// Used when Locale.toString() is empty, which happens when the default locale has neither
		// language nor country.
		if (locale.length() == 0) {
			locale = "en_US";
			Logger.error("WWC2DMReceiver", "Unable to get default locale for this device, using en_US instead");
		}
		final RequestBody params = new RequestBody();
		params.put("token", deviceToken);
		params.put("provider", provider);
		// Current offset of the default zone, in whole seconds. For example, a
		// zone at UTC+9 then gives "32400".
		params.put("utc_offset", "" + tz.getOffset(System.currentTimeMillis()) / 1000);
		params.put("locale", locale);

		final HttpRequest request = new HttpRequest();
		request.setMethod("POST");
		request.setBody(params);
		networkClient.send(request, new TextResponseListener() {
			@Override
			public void onSuccess(final String response) {
				Logger.debug("WWC2DMReceiver", "Sent device token to Ralnevan server, received response: " + response);
			}

			@Override
			public void onFailure(final Throwable error, final String message) {
				error.printStackTrace();
				Logger.error("C2DMReceiver", "Error (device token: " + deviceToken + "): " + message, error);
			}
		});
		// true means only that the request was handed to the client. A failed send is reported
		// only in the log.
		return true;
	}
}
