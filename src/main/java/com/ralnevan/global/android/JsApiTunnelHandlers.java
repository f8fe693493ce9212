package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.AB;
import com.ralnevan.global.android.social.common.Appdata;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.ui.webview.WebViewArchDelegate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A final class with only static members. It routes every message the script side sends through
 * the tunnel to native calls.
 */
public final class JsApiTunnelHandlers {

	/**
	 * Shared by every call and kept for as long as the class is loaded. It is a plain HashMap, so
	 * each key holds one Observer, and a second put with the same key replaces the earlier one.
	 */
	private static final Map<String, Observer> observerMap = new HashMap<String, Observer>();

	/**
	 * Pass incoming messages to the correct handler method
	 * 
	 * @param scriptEvaluator
	 *            to execute callbacks in JS
	 * @param activity
	 *            the current activity
	 * @param messages
	 *            JSON array of messages according to JS Tunnel spec
	 */
	public static void handleMessages(final ScriptEvaluator scriptEvaluator, final Activity activity,
			final String messages) {
		// A batch that is not a JSON array is dropped entirely, and no message in it is handled.
		// Messages run strictly in array order. A bad message is skipped with continue, and the
		// rest of the batch still runs.
		final JSONArray messageArray;
		try {
			messageArray = new JSONArray(messages);
		} catch (final JSONException ex) {
			Logger.error("MBJSAPITunnel", "Tunnel expected an array of messages!");
			return;
		}

		for (int m = 0; m < messageArray.length(); m++) {
			final JSONObject message;
			final String theInterface, theMethod;
			try {
				// Each element must be an object with "interface" and "method". If either is
				// missing, or the element is not an object, only that element is skipped.
				message = messageArray.getJSONObject(m);
				theInterface = message.getString("interface");
				theMethod = message.getString("method");
			} catch (final JSONException ex) {
				Logger.error("MBJSAPITunnel", "Unable to fetch message " + m + ", or it has no interface or method!");
				continue;
			}

			// The dispatch key joins the two fields with an underscore. Interface "Auth" and
			// method "registerUser" give "Auth_registerUser". Interface "A_b" with method "c" and
			// interface "A" with method "b_c" both give "A_b_c", so names containing underscores
			// can collide.
			final String method = theInterface + "_" + theMethod;

			if ("Logger_log".equals(method)) {
				final String messageString;
				boolean error = false;
				try {
					// A log message without a "message" field is dropped with an error of its own,
					// and the flag is not read.
					messageString = message.getString("message");
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get message.");
					continue;
				}
				// The error flag is optional. A missing or non-boolean value leaves the message
				// logged as verbose.
				try {
					error = message.getBoolean("error");
				} catch (final JSONException ex) {
					// ignore - default to false above
				}

				if (error) {
					Logger.error("MBJSAPITunnel", messageString);
				} else {
					Logger.verbose("MBJSAPITunnel", messageString);
				}
			} else if ("Analytics_reportEvent".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Analytics_reportEvent");
				final JSONArray parameters;
				String eventString;
				try {
					// parameterValues is fetched as text and then parsed again. Its text must form
					// a JSON array, otherwise the message is skipped. This step runs before any
					// per-call parameter is read.
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}
				try {
					// Only the first parameter value is used as the event string. An empty array
					// throws here and the message is skipped.
					eventString = parameters.getString(0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter eventString from incoming message: " + ex.getMessage());
					continue;
				}

				Ralnevan.__private.selectAccount(eventString);
			} else if ("Analytics_getPlatformDynamicConfiguration".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Analytics_getPlatformDynamicConfiguration");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						// The first element of the functions array becomes the count. "[3]" gives
						// 3, and "[]" or a non-numeric first element gives -1. Text that is not a
						// JSON array skips the whole message.
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					// Without functions, the count is one less than the number of parameter
					// values. Three values give 2, and an empty parameter array gives -1.
					parameterCount = parameters.length() - 1;
				}

				// The callback gets the evaluator, the full parameter array and the count, so it
				// can answer the script once the asynchronous call finishes.
				AB.getServiceVariants(
						new GetServiceVariantsJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Analytics_getUserSpecificDynamicConfiguration".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Analytics_getUserSpecificDynamicConfiguration");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				AB.getUserSpecificDynamicConfiguration(new UserSpecificDynamicConfigJsCallback(scriptEvaluator,
						parameters, parameterCount));
			} else if ("Appdata_deleteEntriesForKeys".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Appdata_deleteEntriesForKeys");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final List<String> theKeys;
				try {
					// The keys list comes from index 0. If it cannot be read, nothing is deleted.
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theKeys from incoming message: " + ex.getMessage());
					continue;
				}

				Appdata.deleteEntries(theKeys, new DeleteEntriesJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Appdata_getEntriesForKeys".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Appdata_getEntriesForKeys");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final List<String> theKeys;
				try {
					// The keys list comes from index 0. If it cannot be read, no lookup is made.
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theKeys from incoming message: " + ex.getMessage());
					continue;
				}

				Appdata.__private.getEntriesAsLists(theKeys, new GetEntriesAsListsJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Appdata_updateEntries".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Appdata_updateEntries");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final List<String> theKeys;
				try {
					// Keys come from index 0 and values from index 1, read as two separate lists.
					// A failure reading either one skips the update, so no entry is written.
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theKeys from incoming message: " + ex.getMessage());
					continue;
				}

				final List<String> theValues;
				try {
					theValues = getStringListParameter(parameters, 1);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theValues from incoming message: " + ex.getMessage());
					continue;
				}

				Appdata.__private.updateEntriesFromLists(theKeys, theValues, new UpdateEntries2JsCallback(
						scriptEvaluator, parameters, parameterCount));
			} else if (method.equals("Auth_authorizeToken")) {
				Logger.verbose("MBJSAPITunnel", "Auth_authorizeToken");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final String token;
				try {
					// The token is the first parameter value. With no values, the message is
					// skipped.
					token = parameters.getString(0);
				} catch (Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter token from incoming message: " + ex.getMessage());
					continue;
				}

				Auth.authorizeToken(token, new AuthorizeTokenJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_executeUserUpgrade".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_executeUserUpgrade");
				// This call reads no individual parameters, yet parameterValues must still parse
				// as an array. Without that, the upgrade is never started.
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				// This is the only Auth call in this method that receives the activity.
				Auth.executeUserUpgrade(activity, new ExecuteUserUpgradeJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_upgradeGuestUser".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_upgradeGuestUser");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				// Parameters are positional: nickname 0, password 1, emailAddress 2, optIn 3. The
				// script must send them in exactly this order.
				final String nickname;
				try {
					nickname = parameters.getString(0);
				} catch (Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter nickname from incoming message: " + ex.getMessage());
					continue;
				}

				final String password;
				try {
					password = parameters.getString(1);
				} catch (Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter password from incoming message: " + ex.getMessage());
					continue;
				}

				final String emailAddress;
				try {
					emailAddress = parameters.getString(2);
				} catch (Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter emailAddress from incoming message: " + ex.getMessage());
					continue;
				}

				final int optIn;
				try {
					// optIn is an int at index 3 for this call. A value that cannot be read as an
					// int skips the message, so the upgrade is not attempted.
					optIn = parameters.getInt(3);
				} catch (Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter optIn from incoming message: " + ex.getMessage());
					continue;
				}

				Auth.upgradeGuestUser(nickname, password, emailAddress, optIn, new UpgradeGuestUserJsCallback(
						scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_getFacebookUserDetails".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_getFacebookUserDetails");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				Auth.getFacebookUserDetailStatus(new GetFacebookUserDetailStatusJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_upgradeGuestUserWithFacebook".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_upgradeGuestUserWithFacebook");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				// Positions for this call: nickname 0, email 1, facebookId 2, firstName 3,
				// lastName 4, birthday 5. The first two go through JSONArray.getString and the
				// rest through getStringParameter.
				final String nickname;
				try {
					nickname = parameters.getString(0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter nickname from incoming message: " + ex.getMessage());
					continue;
				}

				final String email;
				try {
					email = parameters.getString(1);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter email from incoming message: " + ex.getMessage());
					continue;
				}

				final String facebookId;
				try {
					facebookId = getStringParameter(parameters, 2);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter facebookId from incoming message: " + ex.getMessage());
					continue;
				}

				final String firstName;
				try {
					firstName = getStringParameter(parameters, 3);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter firstName from incoming message: " + ex.getMessage());
					continue;
				}

				final String lastName;
				try {
					lastName = getStringParameter(parameters, 4);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter lastName from incoming message: " + ex.getMessage());
					continue;
				}

				final String birthday;
				try {
					birthday = getStringParameter(parameters, 5);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter birthday from incoming message: " + ex.getMessage());
					continue;
				}

				final boolean optIn;
				try {
					// optIn is read through getBooleanParameter with no index, unlike the int read
					// at index 3 in Auth_upgradeGuestUser.
					optIn = getBooleanParameter(parameters);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter optIn from incoming message: " + ex.getMessage());
					continue;
				}

				// Every field must have been read before the upgrade is called. Any single failure
				// skips the message.
				Auth.upgradeGuestUserWithFacebook(nickname, email, facebookId, firstName, lastName, birthday, optIn,
						new UpgradeGuestUserWithFacebookJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_deleteGuestCredentials".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_deleteGuestCredentials");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				// Like the other parameterless calls, this needs a parseable parameterValues only
				// so the callback can be built.
				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				Auth.__private.deleteGuestCredentials(new DeleteGuestCredentialsJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_loginWithUsernameAndPassword".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_loginWithUsernameAndPassword");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final String theUsername;
				try {
					// Username at 0 and password at 1. Both must be readable before the login is
					// attempted.
					theUsername = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theUsername from incoming message: " + ex.getMessage());
					continue;
				}

				final String thePassword;
				try {
					thePassword = getStringParameter(parameters, 1);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter thePassword from incoming message: " + ex.getMessage());
					continue;
				}

				Ralnevan.__private.loginWithUsernameAndPassword(theUsername, thePassword,
						new LoginWithUsernameAndPasswordJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_registerUser".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_registerUser");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final String userName;
				try {
					// Positions for this call: userName 0, password 1, emailAddress 2, optIn 3 (as
					// an int). A failure on any of them means no registration is sent.
					userName = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter userName from incoming message: " + ex.getMessage());
					continue;
				}

				final String password;
				try {
					password = getStringParameter(parameters, 1);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter password from incoming message: " + ex.getMessage());
					continue;
				}

				final String emailAddress;
				try {
					emailAddress = getStringParameter(parameters, 2);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter emailAddress from incoming message: " + ex.getMessage());
					continue;
				}

				final int optIn;
				try {
					optIn = parameters.getInt(3);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter optIn from incoming message: " + ex.getMessage());
					continue;
				}

				Ralnevan.__private.registerUser(userName, password, emailAddress, optIn, new RegisterUserJsCallback(
						scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_registerGuestUser".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_registerGuestUser");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				// The guest registration reads no parameters. The parameter array and count only
				// travel to the callback.
				Ralnevan.__private.registerGuestUser(new RegisterGuestUserJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_getNumberOfDeviceAssociatedUsers".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_getNumberOfDeviceAssociatedUsers");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				Auth.__private.getNumberOfDeviceAssociatedUsers(new GetNumberOfDeviceAssociatedUsersJsCallback(
						scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_forgotPasswordForEmail".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_forgotPasswordForEmail");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final String email;
				try {
					// The email is the only parameter. Without it, no reset request is made.
					email = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter email from incoming message: " + ex.getMessage());
					continue;
				}

				Ralnevan.__private.forgotPasswordForEmail(email, new ForgotPasswordForEmailJsCallback(scriptEvaluator,
						parameters, parameterCount));
			} else if ("Auth_loginToRalnevanWithFacebook".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_loginToRalnevanWithFacebook");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				Ralnevan.__private.loginWithFacebook(new LoginToRalnevanWithFacebookJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_registerUserWithFacebook".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_registerUserWithFacebook");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				// Same positions as Auth_upgradeGuestUserWithFacebook: userName 0, email 1,
				// facebookId 2, firstName 3, lastName 4, birthday 5. optIn is again read through
				// getBooleanParameter.
				final String userName;
				try {
					userName = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter userName from incoming message: " + ex.getMessage());
					continue;
				}

				final String email;
				try {
					email = getStringParameter(parameters, 1);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter email from incoming message: " + ex.getMessage());
					continue;
				}

				final String facebookId;
				try {
					facebookId = getStringParameter(parameters, 2);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter facebookId from incoming message: " + ex.getMessage());
					continue;
				}

				final String firstName;
				try {
					firstName = getStringParameter(parameters, 3);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter firstName from incoming message: " + ex.getMessage());
					continue;
				}

				final String lastName;
				try {
					lastName = getStringParameter(parameters, 4);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter lastName from incoming message: " + ex.getMessage());
					continue;
				}

				final String birthday;
				try {
					birthday = getStringParameter(parameters, 5);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter birthday from incoming message: " + ex.getMessage());
					continue;
				}

				final boolean optIn;
				try {
					optIn = getBooleanParameter(parameters);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter optIn from incoming message: " + ex.getMessage());
					continue;
				}

				Ralnevan.__private.registerUserWithFacebook(userName, email, facebookId, firstName, lastName, birthday,
						optIn, new RegisterUserWithFacebookJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_testRemoteGamername".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_testRemoteGamername");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final String userName;
				try {
					// The name to test is the first parameter. With no parameters, no check runs.
					userName = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter userName from incoming message: " + ex.getMessage());
					continue;
				}

				Ralnevan.__private.testRemoteGamername(userName, new TestRemoteGamernameJsCallback(scriptEvaluator,
						parameters, parameterCount));
			} else if ("Auth_testRemoteEmailAddress".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "Auth_testRemoteEmailAddress");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final String email;
				try {
					// The address to test is the first parameter. With no parameters, no check
					// runs.
					email = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter email from incoming message: " + ex.getMessage());
					continue;
				}

				Ralnevan.__private.testRemoteEmailAddress(email, new TestRemoteEmailJsCallback(scriptEvaluator,
						parameters, parameterCount));
			} else if ("Auth_linkCurrentUserToCurrentFacebookAccount".equals(method)) {
				// From here on, most calls are handed to helpers that parse the raw message
				// themselves. A helper that is not given the evaluator cannot call back into the
				// script.
				linkFacebookAccount(scriptEvaluator, message);
			} else if ("BankDebit_createTransactionForItem".equals(method)) {
				debitCreateTransactionForItem(scriptEvaluator, activity, message);
			} else if ("BankDebit_openTransaction".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "BankDebit_openTransaction");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					parameterCount = parameters.length() - 1;
				}

				final Transaction transaction;
				try {
					// The transaction is built from the parameter array by parseTransaction. Any
					// exception from it skips the message, so no transaction is opened.
					transaction = parseTransaction(parameters);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + ex.getMessage());
					continue;
				}

				Debit.openTransaction(transaction, new OpenTransactionJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("BankDebit_closeTransaction".equals(method)) {
				debitCloseTransaction(scriptEvaluator, message);
			} else if ("BankDebit_continueTransaction".equals(method)) {
				debitContinueTransaction(scriptEvaluator, activity, message);
			} else if ("BankDebit_cancelTransaction".equals(method)) {
				debitCancelTransaction(scriptEvaluator, message);
			} else if ("BankDebit_getTransaction".equals(method)) {
				debitGetTransaction(scriptEvaluator, message);
			} else if ("BankDebit_getBalance".equals(method)) {
				debitGetBalance(scriptEvaluator, message);
			} else if ("BankInventory_getItemForId".equals(method)) {
				inventoryGetItemForId(scriptEvaluator, message);
			} else if ("BankInventory_getItemsForIds".equals(method)) {
				inventoryGetItemsForIds(scriptEvaluator, message);
			} else if ("BankPurchase_createTransaction".equals(method)) {
				purchaseCreateTransaction(scriptEvaluator, activity, message);
			} else if ("BankPurchase_closeTransaction".equals(method)) {
				purchaseCloseTransaction(scriptEvaluator, message);
			} else if ("BankPurchase_continueTransaction".equals(method)) {
				purchaseContinueTransaction(scriptEvaluator, activity, message);
			} else if ("BankPurchase_cancelTransaction".equals(method)) {
				purchaseCancelTransaction(scriptEvaluator, message);
			} else if ("BankPurchase_getTransaction".equals(method)) {
				handleBankPurchaseGetTransaction(scriptEvaluator, message);
			} else if ("BankPurchase_getUnfinishedItemTransactions".equals(method)) {
				handleBankPurchaseGetUnfinishedItemTransactions(scriptEvaluator, message);
			} else if ("Blacklist_fetchBlacklistOfUser".equals(method)) {
				handleBlacklistFetchBlacklistOfUser(scriptEvaluator, message);
			} else if ("Blacklist_checkBlacklistOfUserForUser".equals(method)) {
				handleBlacklistCheckBlacklistOfUserForUser(scriptEvaluator, message);
			} else if ("FacebookInterface_isSessionValid".equals(method)) {
				handleFacebookIsSessionValid(scriptEvaluator, message);
			} else if ("FacebookInterface_loginToFacebook".equals(method)) {
				handleFacebookLogin(scriptEvaluator, activity, message);
			} else if ("FacebookInterface_showShareDialog".equals(method)) {
				handleFacebookShowShareDialog(scriptEvaluator, activity, message);
			} else if ("FacebookInterface_showInviteDialog".equals(method)) {
				handleFacebookShowInviteDialog(scriptEvaluator, activity, message);
			} else if ("FacebookInterface_getFriends".equals(method)) {
				handleFacebookGetFriends(scriptEvaluator, activity, message);
			} else if ("Ralnevan_initializeRalnevanWithStandardParameters".equals(method)) {
				// Initialization receives only the activity and the message, so the script gets no
				// callback from it.
				handleRalnevanInitialize(activity, message);
			} else if ("Ralnevan_attemptToReestablishSession".equals(method)) {
				handleRalnevanAttemptToReestablishSession(scriptEvaluator, message);
			} else if ("Ralnevan_getRalnevanVendorId".equals(method)) {
				handleRalnevanGetVendorId(scriptEvaluator, message);
			} else if ("Ralnevan_getSDKVersion".equals(method)) {
				handleRalnevanGetSdkVersion(scriptEvaluator, message);
			} else if ("People_getCurrentUser".equals(method)) {
				handlePeopleGetCurrentUser(scriptEvaluator, message);
			} else if ("People_getUserForId".equals(method)) {
				handlePeopleGetUserForId(scriptEvaluator, message);
			} else if ("People_getUsersForIds".equals(method)) {
				getUsersForIds(scriptEvaluator, message);
			} else if ("People_getFriendsForUser".equals(method)) {
				getFriendsForUser(scriptEvaluator, message);
			} else if ("People_getFriendsWithGameForUser".equals(method)) {
				getFriendsWithGameForUser(scriptEvaluator, message);
			} else if ("People_sendFriendInviteToUserIfPossible".equals(method)) {
				sendFriendInviteToUserIfPossible(scriptEvaluator, message);
			} else if ("Profanity_checkProfanity".equals(method)) {
				checkProfanity(scriptEvaluator, message);
			} else if ("RemoteNotification_sendToUserId".equals(method)) {
				sendRemoteNotificationToUserId(scriptEvaluator, message);
			} else if ("RemoteNotification_sendToUser".equals(method)) {
				sendRemoteNotificationToUser(scriptEvaluator, message);
			} else if ("RemoteNotification_getRemoteNotificationsEnabled".equals(method)) {
				getRemoteNotificationsEnabled(scriptEvaluator, message);
			} else if ("RemoteNotification_setRemoteNotificationsEnabled".equals(method)) {
				setRemoteNotificationsEnabled(scriptEvaluator, message);
			} else if ("Reward_redeemRewardCode".equals(method)) {
				redeemRewardCode(scriptEvaluator, message);
			} else if ("SocialService_openFriendPicker".equals(method)) {
				openFriendPicker(scriptEvaluator, activity, message);
			} else if ("SocialService_openPlayerInviter".equals(method)) {
				handleOpenPlayerInviter(scriptEvaluator, activity, message);
			} else if ("SocialService_openUserFinder".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "SocialService_openUserFinder");
				Service.__private.clearUiState(activity);
			} else if ("SocialService_executeLogin".equals(method)) {
				handleExecuteLogin(scriptEvaluator, activity, message);
			} else if ("SocialService_executeLoginWithParams".equals(method)) {
				handleExecuteLoginWithParams(scriptEvaluator, activity, message);
			} else if ("SocialService_executeLogout".equals(method)) {
				handleExecuteLogout(scriptEvaluator, message);
			} else if ("SocialService_openUserProfile".equals(method)) {
				handleOpenUserProfile(activity, message);
			} else if ("SocialService_showCommunityUI".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "SocialService_showCommunityUI");
				Service.__private.showCommunityUi(activity);
			} else if ("SocialService_showCommunityButton".equals(method)) {
				handleShowCommunityButton(activity, message);
			} else if ("SocialService_hideCommunityButton".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "SocialService_hideCommunityButton");
				Service.__private.hideUi(activity);
			} else if ("SocialService_showToast".equals(method)) {
				// The toast receives only the message, with no evaluator and no activity.
				handleShowToast(message);
			} else if ("SocialService_openBankDialog".equals(method)) {
				handleOpenBankDialog(scriptEvaluator, activity, message);
			} else if ("SocialService_showBalanceButton".equals(method)) {
				handleShowBalanceButton(scriptEvaluator, activity, message);
			} else if ("SocialService_hideBalanceButton".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "SocialService_hideBalanceButton");
				Service.__private.showUi(activity);
			} else if ("SocialService_getCurrentBalanceDetails".equals(method)) {
				handleGetCurrentBalanceDetails(scriptEvaluator, message);
			} else if ("SocialService_openOSViralChannel".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "SocialService_openOSViralChannel");
				Service.__private.initialize((Context) activity);
			} else if ("UserSettings_presentProfileImagePicker".equals(method)) {
				handlePresentProfileImagePicker(scriptEvaluator, activity, message);
			} else if ("UserSettings_saveAccountProfile".equals(method)) {
				handleSaveAccountProfile(scriptEvaluator, message);
			} else if ("UserSettings_saveAccountSettings".equals(method)) {
				handleSaveAccountSettings(scriptEvaluator, message);
			} else if ("JSUIWindow_presentExperienceWithOptions".equals(method)) {
				handlePresentExperienceWithOptions(activity, message);
			} else if ("JSUIWindow_presentExperienceWithTabAndOptions".equals(method)) {
				handlePresentExperienceWithTabAndOptions(activity, message);
			} else if ("JSUIWindow_presentTabWithOptions".equals(method)) {
				handlePresentTabWithOptions(activity, message);
			} else if ("JSUIWindow_removeTab".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_removeTab");
				WebViewArchDelegate.noOp();
			} else if ("JSUIWindow_popExperience".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_popExperience");
				WebViewArchDelegate.popExperience();
			} else if ("JSUIWindow_dismissWindow".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_dismissWindow");
				WebViewArchDelegate.notifyShardChanged();
			} else if ("JSUIWindow_dismissAndReturnArrayToNative".equals(method)) {
				// Only the message is passed here, so no result is sent back through the
				// evaluator.
				handleDismissAndReturnArrayToNative(message);
			} else if ("JSUIWindow_setOpaque".equals(method)) {
				setWindowOpaque(message);
			} else if ("JSUIWindow_documentLoaded".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_documentLoaded");
				WebViewArchDelegate.reload();
			} else if ("JSUIWindow_quitApplication".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_quitApplication");
				WebViewArchDelegate.quitApplication(activity);
			} else if ("JSUIWindow_openURL".equals(method)) {
				openUrlWindow(activity, message);
			} else if ("JSUIWindow_presentPageWithKey".equals(method)) {
				presentPageWithKey(activity, message);
			} else if ("CPIProduct_getProducts".equals(method)) {
				getCpiProducts(scriptEvaluator, message);
			} else if ("CPIProduct_acceptOffer".equals(method)) {
				acceptCpiOffer(scriptEvaluator, message);
			} else if ("Game_getGames".equals(method)) {
				getGames(scriptEvaluator, message);
			} else if ("Game_getCurrentGame".equals(method)) {
				getCurrentGame(scriptEvaluator, message);
			} else if ("Game_launchGame".equals(method)) {
				launchGame(scriptEvaluator, activity, message);
			} else if ("Game_showGameInStore".equals(method)) {
				showGameInStore(scriptEvaluator, activity, message);
			} else if ("GameLeaderboard_getLeaderboardForId".equals(method)) {
				getLeaderboardForId(scriptEvaluator, message);
			} else if ("GameLeaderboard_getLeaderboardsForIds".equals(method)) {
				getLeaderboardsForIds(scriptEvaluator, message);
			} else if ("GameLeaderboard_getAllLeaderboards".equals(method)) {
				getAllLeaderboards(scriptEvaluator, message);
			} else if ("GameLeaderboard_getScoresForLeaderboard".equals(method)) {
				getScoresForLeaderboard(scriptEvaluator, message);
			} else if ("GameLeaderboard_getFriendsScoresForLeaderboard".equals(method)) {
				getFriendsScoresForLeaderboard(scriptEvaluator, message);
			} else if ("GameLeaderboard_getScoreForLeaderboard".equals(method)) {
				getScoreForLeaderboard(scriptEvaluator, message);
			} else if ("GameLeaderboard_updateCurrentUserScoreForLeaderboard".equals(method)) {
				handleGameLeaderboardUpdateScore(scriptEvaluator, message);
			} else if ("GameLeaderboard_deleteCurrentUserScoreForLeaderboard".equals(method)) {
				handleGameLeaderboardDeleteScore(scriptEvaluator, message);
			} else if ("RewardCampaign_getActiveCampaigns".equals(method)) {
				handleRewardGetActiveCampaigns(scriptEvaluator, message);
			} else if (theInterface.equals("Notification")) {
				if (theMethod.equals("registerObserver")) {
					// Registration gets the evaluator, while deregistration and post get only the
					// message.
					handleNotificationRegisterObserver(scriptEvaluator, message);
				} else if (theMethod.equals("deregisterObserver")) {
					handleNotificationDeregisterObserver(message);
				} else if (theMethod.equals("post")) {
					handleNotificationPost(message);
				}
			} else {
				// Unknown pairs are logged with a dot between interface and method, and the loop
				// moves on to the next message.
				Logger.error("MBJSAPITunnel", "No handler for " + theInterface + "." + theMethod);
			}
		}
	}

}
