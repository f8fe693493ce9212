/*
 * Receives batches of JSON messages from a web view script and routes each one by its interface
 * and method names to a native SDK call. The results go back to the script by evaluating a JSON
 * reply string. handleMessages splits the batch and dispatches each message. Most handlers then
 * parse "parameterValues", work out which argument holds the script's callback id, read typed
 * arguments by fixed position, and give the native API an anonymous callback. That callback
 * formats its results with the conversion helpers near the end, usually leading with a status
 * ordinal, and quotes the callback id so the script can match the reply. A static map keyed by
 * observer identifier holds the notification observers that script code registers, so later
 * deregister or re-register calls can find and remove them.
 */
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
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Purchase;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.FacebookSessionRalnevanInterface;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.social.common.Blacklist;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.social.common.Profanity;
import com.ralnevan.global.android.social.common.RemoteNotification;
import com.ralnevan.ww.android.social.Reward;
import com.ralnevan.ww.android.social.ui.USUserSettings;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.GameLeaderboard;
import com.ralnevan.global.android.data.Score;
import com.ralnevan.global.android.social.common.Games;
import com.ralnevan.global.android.social.common.Leaderboard;
import com.ralnevan.us.android.data.CPIProduct;
import com.ralnevan.ww.android.social.CpiProducts;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import java.util.ArrayList;

/**
 * Every member is static, and the class is final, so it is used without instances. The only
 * mutable shared state is the observer map; the tag strings further down are constants.
 */
public final class JsApiTunnelHandlers {

	/**
	 * Maps the identifier the script gives to registerObserver to the Observer added to
	 * NotificationCenter for it. Every access in this class is inside synchronized on the map
	 * itself. One identifier holds at most one observer: registering again under the same
	 * identifier replaces the entry and removes the old observer from NotificationCenter.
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
		// Declared final and assigned only inside the try, so the compiler can prove the loop
		// never sees an unparsed batch.
		final JSONArray messageArray;
		try {
			// The whole batch is rejected if the text is not a JSON array: one error is logged and
			// no message in it runs. For example, a single object {"interface": ...} sent without
			// the surrounding brackets does nothing.
			messageArray = new JSONArray(messages);
		} catch (final JSONException ex) {
			Logger.error("MBJSAPITunnel", "Tunnel expected an array of messages!");
			return;
		}

		// Messages run in array order. A bad message is logged and skipped with continue, so the
		// later messages in the same batch still run.
		for (int m = 0; m < messageArray.length(); m++) {
			final JSONObject message;
			final String theInterface, theMethod;
			try {
				// A message needs the "interface" and "method" strings; every other field is read
				// by the branch chosen below. If either is missing, the error names the message's
				// position in the batch.
				message = messageArray.getJSONObject(m);
				theInterface = message.getString("interface");
				theMethod = message.getString("method");
			} catch (final JSONException ex) {
				Logger.error("MBJSAPITunnel", "Unable to fetch message " + m + ", or it has no interface or method!");
				continue;
			}

			// The dispatch key joins the two names with an underscore: interface "Auth" and method
			// "registerUser" give "Auth_registerUser". Notification messages are the exception;
			// they are matched on the two parts separately near the end of the chain.
			final String method = theInterface + "_" + theMethod;

			// The keys compared below are all distinct, so at most one branch runs for each
			// message.
			if ("Logger_log".equals(method)) {
				final String messageString;
				boolean error = false;
				try {
					// The log text is required; without it only the failure is logged for this
					// message.
					messageString = message.getString("message");
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get message.");
					continue;
				}
				// The error flag is optional. When it is missing or cannot be read as a boolean,
				// the empty catch leaves it false and the text goes to the verbose log instead.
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
				// Every branch first writes its own key to the verbose log, which gives a trace of
				// the calls made from script in arrival order.
				Logger.verbose("MBJSAPITunnel", "Analytics_reportEvent");
				final JSONArray parameters;
				String eventString;
				try {
					// The arguments come as the "parameterValues" field, read as text and parsed
					// again into an array. Every tunnel call carries its positional arguments this
					// way.
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}
				try {
					// Only the first argument is used, as the event string. An empty array makes
					// getString throw, and the message is skipped.
					eventString = parameters.getString(0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter eventString from incoming message: " + ex.getMessage());
					continue;
				}

				// The event string is handed to Ralnevan.__private.selectAccount. This branch
				// builds no callback object and sends no reply to the script.
				Ralnevan.__private.selectAccount(eventString);
			} else if ("Analytics_getPlatformDynamicConfiguration".equals(method)) {
				// Platform dynamic configuration: no positional argument is read, and only the
				// callback position is worked out before the call.
				Logger.verbose("MBJSAPITunnel", "Analytics_getPlatformDynamicConfiguration");
				final JSONArray parameters;
				try {
					parameters = new JSONArray(message.getString("parameterValues"));
				} catch (final JSONException ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + ex.getMessage());
					continue;
				}

				final int parameterCount;
				// optString gives the empty string when the message has no "functions" entry.
				final String functions = message.optString("functions");

				if (functions != "") {
					try {
						// The callback position is the first number in the "functions" array.
						// optInt gives -1 when that array is empty or its first entry is not
						// numeric, so "[2]" gives 2 and "[]" gives -1.
						parameterCount = new JSONArray(functions).optInt(0, -1);
					} catch (final JSONException ex) {
						Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
								+ ex.getMessage());
						continue;
					}
				} else {
					// Without a functions list, the callback id is taken to be the last argument:
					// three values give position 2, and an empty array gives -1.
					parameterCount = parameters.length() - 1;
				}

				// Despite its name, parameterCount holds the callback position computed above. It
				// is passed with the evaluator and the parsed arguments to
				// GetServiceVariantsJsCallback, and that object is handed to
				// AB.getServiceVariants.
				AB.getServiceVariants(
						new GetServiceVariantsJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Analytics_getUserSpecificDynamicConfiguration".equals(method)) {
				// User-specific configuration: the argument handling matches the platform branch
				// above, and only the call and the callback class differ.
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

				// The callback object gets the evaluator, the full argument array and the callback
				// position; nothing else from the message reaches the native call.
				AB.getUserSpecificDynamicConfiguration(new UserSpecificDynamicConfigJsCallback(scriptEvaluator,
						parameters, parameterCount));
			} else if ("Appdata_deleteEntriesForKeys".equals(method)) {
				// Deletes stored app data entries. The only data argument is a JSON array of key
				// strings at position 0.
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
					// With arguments [["a","b"], "cb1"] and no functions list, the position is 1,
					// which points at "cb1".
					parameterCount = parameters.length() - 1;
				}

				final List<String> theKeys;
				try {
					// getStringListParameter turns the array at position 0 into a List of strings.
					// A missing value, or one that is not an array, throws and skips the message.
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theKeys from incoming message: " + ex.getMessage());
					continue;
				}

				// The key list and a new DeleteEntriesJsCallback go to Appdata.deleteEntries; the
				// callback object holds what it needs to answer the script.
				Appdata.deleteEntries(theKeys, new DeleteEntriesJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Appdata_getEntriesForKeys".equals(method)) {
				// Reads app data entries; same argument layout as the delete branch, a key array
				// at position 0.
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
					// The keys are parsed before the call, so a malformed key list never reaches
					// Appdata.
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theKeys from incoming message: " + ex.getMessage());
					continue;
				}

				// Uses the list-based private variant, getEntriesAsLists, which takes the keys as
				// a plain List rather than another collection shape.
				Appdata.__private.getEntriesAsLists(theKeys, new GetEntriesAsListsJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Appdata_updateEntries".equals(method)) {
				// Writes app data entries. Keys come from position 0 and values from position 1,
				// each as a JSON array of strings.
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
					// Keys are read first; if they fail, the values are never examined.
					theKeys = getStringListParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theKeys from incoming message: " + ex.getMessage());
					continue;
				}

				final List<String> theValues;
				try {
					// Values come from the second argument as a separate string array. They are
					// passed as a second list, and a value's position in its list matches the
					// position of its key in the key list.
					theValues = getStringListParameter(parameters, 1);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter theValues from incoming message: " + ex.getMessage());
					continue;
				}

				// Both lists and an UpdateEntries2JsCallback go to the list-based private updater.
				Appdata.__private.updateEntriesFromLists(theKeys, theValues, new UpdateEntries2JsCallback(
						scriptEvaluator, parameters, parameterCount));
			} else if (method.equals("Auth_authorizeToken")) {
				// Authorizes a token given as the first argument.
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
					// The token is read with getString at position 0. The callback argument, when
					// it is last, never collides with it unless the script sends just one value.
					token = parameters.getString(0);
				} catch (Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter token from incoming message: " + ex.getMessage());
					continue;
				}

				// The token and a new AuthorizeTokenJsCallback go to Auth.authorizeToken.
				Auth.authorizeToken(token, new AuthorizeTokenJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_executeUserUpgrade".equals(method)) {
				// Runs the user upgrade flow. No positional argument is read.
				Logger.verbose("MBJSAPITunnel", "Auth_executeUserUpgrade");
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

				// The current activity is passed along with the callback object; the callback
				// position is the only value taken from the message.
				Auth.executeUserUpgrade(activity, new ExecuteUserUpgradeJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_upgradeGuestUser".equals(method)) {
				// Upgrades a guest account. Arguments by position: 0 nickname, 1 password, 2 email
				// address, 3 opt-in as an int.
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

				final String nickname;
				try {
					// Each argument has its own try block so the log names the exact field that
					// failed. The first failure skips the message, so Auth.upgradeGuestUser is
					// never called with partial data.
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
					// Here optIn is read as an int with getInt; the Facebook upgrade and
					// registration branches read their opt-in as a boolean at position 6 instead.
					optIn = parameters.getInt(3);
				} catch (Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter optIn from incoming message: " + ex.getMessage());
					continue;
				}

				// The four values go to Auth.upgradeGuestUser in the order they were read,
				// followed by the callback object.
				Auth.upgradeGuestUser(nickname, password, emailAddress, optIn, new UpgradeGuestUserJsCallback(
						scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_getFacebookUserDetails".equals(method)) {
				// Fetches Facebook user detail status. No positional argument is read.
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

				// Auth.getFacebookUserDetailStatus receives only the callback object.
				Auth.getFacebookUserDetailStatus(new GetFacebookUserDetailStatusJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_upgradeGuestUserWithFacebook".equals(method)) {
				// Upgrades a guest account through Facebook. Positions 0 to 5 are nickname, email,
				// Facebook id, first name, last name and birthday, and position 6 holds the opt-in
				// flag.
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

				final String nickname;
				try {
					// The first two strings use getString directly and the rest go through
					// getStringParameter; both read one string at the given position.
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
					// getBooleanParameter reads position 6 every time, so the opt-in flag must
					// come right after the six strings; with the default rule the callback id then
					// sits at position 7.
					optIn = getBooleanParameter(parameters);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter optIn from incoming message: " + ex.getMessage());
					continue;
				}

				// All seven values are passed in the order they were read, then the callback
				// object.
				Auth.upgradeGuestUserWithFacebook(nickname, email, facebookId, firstName, lastName, birthday, optIn,
						new UpgradeGuestUserWithFacebookJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_deleteGuestCredentials".equals(method)) {
				// Deletes stored guest credentials. No positional argument is read.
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

				// The private Auth API receives only the callback object.
				Auth.__private.deleteGuestCredentials(new DeleteGuestCredentialsJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_loginWithUsernameAndPassword".equals(method)) {
				// Logs in with a user name at position 0 and a password at position 1.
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
					// Both credentials must be present; either one missing skips the message
					// before any login attempt is made.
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

				// The login goes through Ralnevan.__private rather than Auth, with the callback
				// object last.
				Ralnevan.__private.loginWithUsernameAndPassword(theUsername, thePassword,
						new LoginWithUsernameAndPasswordJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_registerUser".equals(method)) {
				// Registers a new user. Arguments by position: 0 user name, 1 password, 2 email
				// address, 3 opt-in as an int.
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
					// The three strings are read through getStringParameter, one position each.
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
					// As in the guest upgrade branch, opt-in is an int here.
					optIn = parameters.getInt(3);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter optIn from incoming message: " + ex.getMessage());
					continue;
				}

				// Registration goes through Ralnevan.__private with the four values in order.
				Ralnevan.__private.registerUser(userName, password, emailAddress, optIn, new RegisterUserJsCallback(
						scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_registerGuestUser".equals(method)) {
				// Registers a guest user. No positional argument is read.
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

				// Only the callback object is passed.
				Ralnevan.__private.registerGuestUser(new RegisterGuestUserJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_getNumberOfDeviceAssociatedUsers".equals(method)) {
				// Asks how many users are associated with the device. No positional argument is
				// read.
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

				// The count is delivered to the callback object; this branch reads nothing beyond
				// the callback position.
				Auth.__private.getNumberOfDeviceAssociatedUsers(new GetNumberOfDeviceAssociatedUsersJsCallback(
						scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_forgotPasswordForEmail".equals(method)) {
				// Starts a password reset for the email address at position 0.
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
					// A missing email skips the message, so no reset request is made.
					email = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter email from incoming message: " + ex.getMessage());
					continue;
				}

				// The email and a ForgotPasswordForEmailJsCallback go to Ralnevan.__private.
				Ralnevan.__private.forgotPasswordForEmail(email, new ForgotPasswordForEmailJsCallback(scriptEvaluator,
						parameters, parameterCount));
			} else if ("Auth_loginToRalnevanWithFacebook".equals(method)) {
				// Logs in through Facebook. No positional argument is read.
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

				// Ralnevan.__private.loginWithFacebook receives only the callback object.
				Ralnevan.__private.loginWithFacebook(new LoginToRalnevanWithFacebookJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("Auth_registerUserWithFacebook".equals(method)) {
				// Registers a user through Facebook. Positions 0 to 5 are user name, email,
				// Facebook id, first name, last name and birthday, with the opt-in flag at
				// position 6.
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

				final String userName;
				try {
					// Each of the six strings is read in turn, and the first one that fails skips
					// the message.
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
					// The same fixed position 6 read as in the Facebook upgrade branch.
					optIn = getBooleanParameter(parameters);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter optIn from incoming message: " + ex.getMessage());
					continue;
				}

				// In the order of FacebookSession.registerUser: the page gives no password.
				Ralnevan.__private.registerUserWithFacebook(userName, null, facebookId, email, firstName, birthday,
						optIn, new RegisterUserWithFacebookJsCallback(scriptEvaluator, parameters, parameterCount));
			} else if ("Auth_testRemoteGamername".equals(method)) {
				// Checks a gamer name, given as the first argument, with the remote service.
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
					// The name is read through getStringParameter at position 0.
					userName = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter userName from incoming message: " + ex.getMessage());
					continue;
				}

				// The name and a TestRemoteGamernameJsCallback go to Ralnevan.__private.
				Ralnevan.__private.testRemoteGamername(userName, new TestRemoteGamernameJsCallback(scriptEvaluator,
						parameters, parameterCount));
			} else if ("Auth_testRemoteEmailAddress".equals(method)) {
				// Checks an email address, given as the first argument, with the remote service.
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
					// A missing address skips the message.
					email = getStringParameter(parameters, 0);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter email from incoming message: " + ex.getMessage());
					continue;
				}

				// The address and a TestRemoteEmailJsCallback go to Ralnevan.__private.
				Ralnevan.__private.testRemoteEmailAddress(email, new TestRemoteEmailJsCallback(scriptEvaluator,
						parameters, parameterCount));
			} else if ("Auth_linkCurrentUserToCurrentFacebookAccount".equals(method)) {
				// Messages whose handling lives in a separate method are passed whole. Each of
				// those methods parses parameterValues itself and, on bad input, logs and returns;
				// handleMessages then goes on with the next message.
				linkFacebookAccount(scriptEvaluator, message);
			} else if ("BankDebit_createTransactionForItem".equals(method)) {
				// The activity is passed to handlers whose native call needs a screen to show UI
				// on.
				debitCreateTransactionForItem(scriptEvaluator, activity, message);
			} else if ("BankDebit_openTransaction".equals(method)) {
				// Opens a debit transaction described by the object at position 0.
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
					// parseTransaction reads the object at position 0, strips the tunnel prefix
					// from its keys and fills a new Transaction from it.
					transaction = parseTransaction(parameters);
				} catch (final Exception ex) {
					Logger.error("MBJSAPITunnel", "Failed to get parameter transaction from incoming message: " + ex.getMessage());
					continue;
				}

				// The parsed transaction and an OpenTransactionJsCallback go to
				// Debit.openTransaction.
				Debit.openTransaction(transaction, new OpenTransactionJsCallback(scriptEvaluator, parameters,
						parameterCount));
			} else if ("BankDebit_closeTransaction".equals(method)) {
				// The remaining bank, blacklist, Facebook, SDK, people, profanity, notification,
				// reward and social calls are handled by the methods further down.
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
				handleFacebookLoginToFacebook(scriptEvaluator, activity, message);
			} else if ("FacebookInterface_showShareDialog".equals(method)) {
				handleFacebookShowShareDialog(scriptEvaluator, activity, message);
			} else if ("FacebookInterface_showInviteDialog".equals(method)) {
				handleFacebookShowInviteDialog(scriptEvaluator, activity, message);
			} else if ("FacebookInterface_getFriends".equals(method)) {
				handleFacebookGetFriends(scriptEvaluator, activity, message);
			} else if ("Ralnevan_initializeRalnevanWithStandardParameters".equals(method)) {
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
				// openUserFinder calls Service.__private.clearUiState with the activity; no reply
				// is sent.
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
				// showCommunityUI hands the activity to Service.__private.showCommunityUi and
				// sends no reply.
				Service.__private.showCommunityUi(activity);
			} else if ("SocialService_showCommunityButton".equals(method)) {
				handleShowCommunityButton(activity, message);
			} else if ("SocialService_hideCommunityButton".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "SocialService_hideCommunityButton");
				// hideCommunityButton calls Service.__private.hideCommunityButton with the
				// activity; no reply.
				Service.__private.hideCommunityButton(activity);
			} else if ("SocialService_showToast".equals(method)) {
				handleShowToast(message);
			} else if ("SocialService_openBankDialog".equals(method)) {
				handleOpenBankDialog(scriptEvaluator, activity, message);
			} else if ("SocialService_showBalanceButton".equals(method)) {
				handleShowBalanceButton(scriptEvaluator, activity, message);
			} else if ("SocialService_hideBalanceButton".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "SocialService_hideBalanceButton");
				// hideBalanceButton calls Service.__private.hideBalanceButton with the activity;
				// no reply.
				Service.__private.hideBalanceButton(activity);
			} else if ("SocialService_getCurrentBalanceDetails".equals(method)) {
				handleGetCurrentBalanceDetails(scriptEvaluator, message);
			} else if ("SocialService_openOSViralChannel".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "SocialService_openOSViralChannel");
				// openOSViralChannel calls Service.__private.initialize with the activity as its
				// Context, and sends no reply.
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
				// removeTab ends in WebViewArchDelegate.noOp, as does documentLoaded below.
				WebViewArchDelegate.noOp();
			} else if ("JSUIWindow_popExperience".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_popExperience");
				// popExperience takes no arguments and sends no reply.
				WebViewArchDelegate.popExperience();
			} else if ("JSUIWindow_dismissWindow".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_dismissWindow");
				// dismissWindow calls dismissWindowWithShardResult and reads nothing from the
				// message.
				WebViewArchDelegate.dismissWindowWithShardResult();
			} else if ("JSUIWindow_dismissAndReturnArrayToNative".equals(method)) {
				handleDismissAndReturnArrayToNative(message);
			} else if ("JSUIWindow_setOpaque".equals(method)) {
				setOpaque(message);
			} else if ("JSUIWindow_documentLoaded".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_documentLoaded");
				WebViewArchDelegate.noOp();
			} else if ("JSUIWindow_quitApplication".equals(method)) {
				Logger.verbose("MBJSAPITunnel", "JSUIWindow_quitApplication");
				// quitApplication passes the activity to WebViewArchDelegate.quitApplication.
				WebViewArchDelegate.quitApplication(activity);
			} else if ("JSUIWindow_openURL".equals(method)) {
				openUrl(activity, message);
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
					handleNotificationRegisterObserver(scriptEvaluator, message);
				} else if (theMethod.equals("deregisterObserver")) {
					handleNotificationDeregisterObserver(message);
				} else if (theMethod.equals("post")) {
					handleNotificationPost(message);
				}
			} else {
				// Any other pair is logged with a dot between the names, such as "Foo.bar", and
				// the loop moves on.
				Logger.error("MBJSAPITunnel", "No handler for " + theInterface + "." + theMethod);
			}
		}
	}

    /*
     * Bridges script calls to the native Ralnevan auth and bank APIs. Each handler reads its arguments
     * by position from the message's "parameterValues" array, calls the native API, and replies to the
     * script through ScriptEvaluator with the results in a fixed order.
     */
    private static void linkFacebookAccount(final ScriptEvaluator evaluator, JSONObject json) {
        // Links the signed-in user to the current Facebook account. Unlike the inline branches
        // above, a parse failure here returns from this method, and handleMessages then goes on
        // with its next message.
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "Auth_linkCurrentUserToCurrentFacebookAccount");

        // Starting from null only satisfies definite assignment; every failure path returns before
        // the array is used.
        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        // optString gives the empty string when the message has no "functions" entry.
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                // The first entry of the functions array names the argument that holds the
                // callback id, so functions "[3]" picks position 3; a non-numeric entry gives -1.
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            // Fallback: with arguments ["id","Ann","Lee","cb4"] the position is 3 and the callback
            // id is "cb4".
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        java.lang.String facebookId;
        try {
            // Positions 0, 1 and 2 hold the Facebook id, first name and last name, in that order.
            facebookId = parameterValuesJSON.getString(0);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter facebookId from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String firstName;
        try {
            firstName = parameterValuesJSON.getString(1);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter firstName from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String lastName;
        try {
            lastName = parameterValuesJSON.getString(2);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter lastName from incoming message: " + jsonException.getMessage());
            return;
        }

        // These final copies let the anonymous callback capture the position and the argument
        // array.
        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;

        // The script is answered only from inside onComplete, whenever the native call invokes it.
        FacebookSessionRalnevanInterface.linkCurrentUserToCurrentFacebookAccount(facebookId, firstName, lastName, new com.ralnevan.global.android.social.common.FacebookSessionRalnevanInterface.ILinkAccountCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // The reply carries two values, the status ordinal and the error JSON, plus the
                // callback id. With no error, errorToJson returns null and string concatenation
                // writes the JSON literal null; a position outside the array, such as -1, makes
                // optString return "-1" as the id.
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
            }
        });
    }

    /**
     * Creates a debit transaction for one item. Arguments: position 0 the item as an object, 1 the
     * quantity, 2 a comment; the callback position follows the same rule as in the other handlers.
     */
    private static void debitCreateTransactionForItem(final ScriptEvaluator evaluator, final Activity activity, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_createTransactionForItem");

        // Starting from null only satisfies definite assignment; the catch returns before the
        // array is used.
        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            // With arguments [{item}, 2, "gift", "cb9"] the position is 3 and the reply goes to
            // "cb9".
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.ItemData itemToPurchase;
        try {
            // parseItemData reads position 0 itself; its index is fixed, not passed in.
            itemToPurchase = parseItemData(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter itemToPurchase from incoming message: " + jsonException.getMessage());
            return;
        }
        int quantity;
        try {
            // Quantity is read with getInt at position 1; a missing or non-numeric value skips the
            // call.
            quantity = parameterValuesJSON.getInt(1);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter quantity from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String comment;
        try {
            // The comment must be present at position 2, even if the script has nothing to say.
            comment = parameterValuesJSON.getString(2);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter comment from incoming message: " + jsonException.getMessage());
            return;
        }

        // Final copies for capture by the anonymous callback below.
        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// This callback reports a CancelableAPIStatus through onComplete2, so the first reply
		// value is that enum's ordinal.
		Debit.createTransactionForItem(activity, itemToPurchase, quantity, comment, new Debit.ICreateTransactionForItemCallback() {
			@Override
			public void onComplete2(CancelableAPIStatus status, Error error, Transaction transaction) {
                // Reply values in order: status ordinal, error JSON or null, transaction JSON or
                // null.
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        cancelableAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Closes a debit transaction. The only argument is the transaction object at position 0.
     */
    private static void debitCloseTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_closeTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            // A missing or non-object first argument, or a failure while filling the Transaction,
            // stops the close.
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        // Final copies for the callback; the callback position stays a number until the reply is
        // built.
        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;

		// The callback's own transaction parameter shadows the parsed local, so the reply
		// serializes what the native call reports, not what the script sent.
		Debit.closeTransaction(transaction, new Debit.ICloseTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                // Status here is a SimpleAPIStatus ordinal; with a first-constant status and no
                // error the reply starts [0, null, ...].
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
		});        
    }

    /**
     * Continues a debit transaction. It needs the activity, and the transaction object comes from
     * position 0.
     */
    private static void debitContinueTransaction(final ScriptEvaluator evaluator, final Activity activity, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_continueTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            // The same parse as in the close handler: key prefix stripped, then a new Transaction
            // filled.
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// The activity goes first in the native call, then the transaction and the callback.
		Debit.continueTransaction(activity, transaction, new Debit.IContinueTransactionCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction) {
                // A cancelable status ordinal leads the reply, as in the create handler.
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        cancelableAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Cancels a debit transaction described by the object at position 0.
     */
    private static void debitCancelTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_cancelTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            // A transaction that cannot be parsed is logged under the name "transaction" and
            // nothing is cancelled.
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;

		// The reply reflects the Transaction handed to the callback, which shadows the parsed
		// local.
		Debit.cancelTransaction(transaction, new Debit.ICancelTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
		});        
    }

    /**
     * Fetches a debit transaction by the id string at position 0.
     */
    private static void debitGetTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_getTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        java.lang.String transactionId;
        try {
            // The id is read with getString; no object parsing takes place in this handler.
            transactionId = parameterValuesJSON.getString(0);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transactionId from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// Debit.getTransaction receives the id and a callback that serializes the found
		// transaction, or null.
		Debit.getTransaction(transactionId, new Debit.IGetTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Reads the debit balance. No positional argument is read.
     */
    private static void debitGetBalance(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankDebit_getBalance");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        // Only the callback position is needed, since the native call takes no inputs.
        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// The balance callback is the private IGetBalanceCallback, and its method is onComplete3.
		Debit.__private.getBalance(new com.ralnevan.global.android.bank.Debit.__private.IGetBalanceCallback() {
			@Override
			public void onComplete3(SimpleAPIStatus status, Error error, int balance, String currency, String formattedBalance) {
                // Five reply values: status, error, the balance as a bare number, then currency
                // and formatted balance quoted. For a balance of 250 in "gold" shown as "250
                // gold", a first-constant status and no error, the values read [0, null, 250,
                // "gold", "250 gold"].
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            intToString(balance) + ", " +
			            quoteString(currency) + ", " +
			            quoteString(formattedBalance) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Looks up one inventory item by the id string at position 0.
     */
    private static void inventoryGetItemForId(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankInventory_getItemForId");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        java.lang.String itemId;
        try {
            // The item id is required; without it no lookup is made.
            itemId = parameterValuesJSON.getString(0);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter itemId from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// The reply's third value is the item JSON, or null when the callback gets no item.
		Inventory.getItemForId(itemId, new Inventory.IGetItemForIdCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, ItemData itemData) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            itemDataToJson(itemData) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Looks up several inventory items; position 0 holds a JSON array of id strings.
     */
    private static void inventoryGetItemsForIds(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankInventory_getItemsForIds");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        java.util.List<java.lang.String> itemIds;
        try {
            // The id array becomes a List of strings, so an empty array gives an empty list rather
            // than an error.
            itemIds = getStringListParameter(parameterValuesJSON, 0);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter itemIds from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// itemDataListToJson turns a null or empty result into [], so the script receives an array
		// in both cases.
		Inventory.getItemsForIds(itemIds, new Inventory.IGetItemsForIdsCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, List<ItemData> items) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            itemDataListToJson(items) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Creates a purchase transaction. Same argument layout as the debit version: item object at 0,
     * quantity at 1, comment at 2.
     */
    private static void purchaseCreateTransaction(final ScriptEvaluator evaluator, final Activity activity, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankPurchase_createTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.ItemData itemToPurchase;
        try {
            // The item is parsed from position 0 with its tunnel key prefix stripped.
            itemToPurchase = parseItemData(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter itemToPurchase from incoming message: " + jsonException.getMessage());
            return;
        }
        int quantity;
        try {
            // Quantity is read as an int at position 1.
            quantity = parameterValuesJSON.getInt(1);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter quantity from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String comment;
        try {
            // The comment at position 2 is required.
            comment = parameterValuesJSON.getString(2);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter comment from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// Unlike the debit create, this goes through Purchase.__private and reports a
		// SimpleAPIStatus.
		Purchase.__private.createTransaction(activity, itemToPurchase, quantity, comment, new Purchase.__private.ICreateTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                // Reply values: simple status ordinal, error, transaction.
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Closes a purchase transaction. Position 0 holds the transaction object and position 1 an
     * invoice id string.
     */
    private static void purchaseCloseTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankPurchase_closeTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            // The transaction is parsed first; if it fails, the invoice id is never read.
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }
        java.lang.String invoiceId;
        try {
            // The invoice id must be a value at position 1; with the default rule the callback id
            // then sits at position 2.
            invoiceId = parameterValuesJSON.getString(1);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter invoiceId from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// Both values go to Purchase.__private.closeTransaction; the reply serializes the
		// transaction the callback receives.
		Purchase.__private.closeTransaction(transaction, invoiceId, new Purchase.__private.ICloseTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Continues a purchase transaction, with the activity and the transaction object at position
     * 0.
     */
    private static void purchaseContinueTransaction(final ScriptEvaluator evaluator, final Activity activity, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankPurchase_continueTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            // Parsing matches the other transaction handlers.
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// This continue call reports a CancelableAPIStatus, like the debit continue.
		Purchase.__private.continueTransaction(activity, transaction, new Purchase.__private.IContinueTransactionCallback() {
			@Override
			public void onComplete(CancelableAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        cancelableAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /**
     * Cancels a purchase transaction described by the object at position 0.
     */
    private static void purchaseCancelTransaction(final ScriptEvaluator evaluator, JSONObject json) {
        final String TAG = "MBJSAPITunnel";
        com.ralnevan.global.android.logging.Logger.verbose(TAG, "BankPurchase_cancelTransaction");

        JSONArray parameterValuesJSON = null;
        try {
            parameterValuesJSON = new JSONArray(json.getString("parameterValues"));
        } catch (org.json.JSONException jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameters from incoming message: " + jsonException.getMessage());
            return;
        }

        // Get last parameter value
        int callbackPosition = -1;
        String functions = json.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionsJSON = new JSONArray(functions);
                callbackPosition = functionsJSON.optInt(0, -1);
            } catch (org.json.JSONException jsonException) {
                com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to create array from functions in incoming message: " + jsonException.getMessage());
                return;
            }
        } else {
            callbackPosition = parameterValuesJSON.length() - 1;
        }

        com.ralnevan.global.android.bank.Transaction transaction;
        try {
            // A failed parse logs and returns without a reply, so the script's callback is never
            // called for this message.
            transaction = parseTransaction(parameterValuesJSON);
        } catch (Exception jsonException) {
            com.ralnevan.global.android.logging.Logger.error(TAG, "Failed to get parameter transaction from incoming message: " + jsonException.getMessage());
            return;
        }

        final int callbackPositionFinal = callbackPosition;
        final JSONArray parameterValuesJSONFinal = parameterValuesJSON;
        
		// Reply values: simple status ordinal, error, transaction.
		Purchase.__private.cancelTransaction(transaction, new Purchase.__private.ICancelTransactionCallback() {
			@Override
			public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                evaluator.evaluateScript("{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
			            transactionToJson(transaction) +
                    "],\"callback\": " + JSONObject.quote(parameterValuesJSONFinal.optString(callbackPositionFinal, "-1")) + "}");
			}
        });        
    }

    /*
     * Contains a list of JS API tunnel handlers. JS API tunnel handlers invoke native Java
     * code based on incoming tunnel calls to native handlers.
     *
     */
    // BankPurchase Tunnel handlers
    
    private static void handleBankPurchaseGetTransaction(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Fetches a purchase transaction by the id string at position 0. Handlers from here on
        // follow the same parse, callback position and reply steps.
        Logger.verbose("MBJSAPITunnel", "BankPurchase_getTransaction");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        // optString gives the empty string when the message has no "functions" entry.
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            // Fallback position: the last argument, so ["tx1","cb2"] gives position 1.
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                // Otherwise the first number of the functions array, or -1 when it is absent or
                // not numeric.
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        // callbackId is a position in parameterValues, not the id itself; the id string is looked
        // up only when the reply is built.
        final int callbackId = tempCallbackId;
        
        String transactionId;
        final com.ralnevan.global.android.bank.Purchase.__private.IGetTransactionCallback callback;
        
        try {
            // A missing id returns before the callback object is created.
            transactionId = parameterValues.getString(0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter transactionId from incoming message: " + exception.getMessage());
            return;
        }
        
        // The callback is created after all parsing succeeds, so no object is made for a message
        // that fails.
        callback = new com.ralnevan.global.android.bank.Purchase.__private.IGetTransactionCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final Transaction transaction) 
            {
                // Reply values: status ordinal, error JSON or null, transaction JSON or null, then
                // the quoted callback id.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + transactionToJson(transaction) + "]," + 
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }        
        };
        
        // The id and callback go to the private Purchase getter.
        com.ralnevan.global.android.bank.Purchase.__private.getTransaction(transactionId, callback);
    }
    
    /**
     * Lists unfinished item purchase transactions. No positional argument is read.
     */
    private static void handleBankPurchaseGetUnfinishedItemTransactions(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        Logger.verbose("MBJSAPITunnel", "BankPurchase_getUnfinishedItemTransactions");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        // Only the callback position is kept; nothing else from the message is used.
        final int callbackId = tempCallbackId;
        
        final com.ralnevan.global.android.bank.Purchase.__private.IGetUnfinishedItemTransactionsCallback callback;
        
        callback = new com.ralnevan.global.android.bank.Purchase.__private.IGetUnfinishedItemTransactionsCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final List<Transaction> unfinishedItemTransactions)
            {        
                // transactionsToJson writes [] for a null or empty list, so the third value is
                // always an array.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + transactionsToJson(unfinishedItemTransactions) + "]," + 
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        // Purchase.__private.getUnfinishedItemTransactions takes only the callback.
        com.ralnevan.global.android.bank.Purchase.__private.getUnfinishedItemTransactions(callback);
    }
    
    
    // Blacklist Tunnel handlers
    
    private static void handleBlacklistFetchBlacklistOfUser(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Fetches a page of a user's blacklist. Arguments: 0 the user object, 1 how many entries,
        // 2 the start offset.
        Logger.verbose("MBJSAPITunnel", "Blacklist_fetchBlacklistOfUser");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        User user;
        int howMany;
        int startOffset;
        final Blacklist.__private.ICheckBlacklist2Callback callback;
        
        try {
            // parseUser reads the object at the given position, strips the key prefix and fills a
            // new User.
            user = parseUser(parameterValues, 0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + exception.getMessage());
            return;
        }
        try {
            // How many entries to return, as an int at position 1.
            howMany = parameterValues.getInt(1);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter howMany from incoming message: " + exception.getMessage());
            return;
        }
        try {
            // The start offset, as an int at position 2.
            startOffset = parameterValues.getInt(2);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter startOffset from incoming message: " + exception.getMessage());
            return;
        }
        
        callback = new Blacklist.__private.ICheckBlacklist2Callback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final List<User> users, final int nextStartOffset, final int count) 
            {
                // Five reply values: status, error, the users array, the next start offset and a
                // count. For two users, next offset 20 and count 57, the values read [s, e,
                // [u1,u2], 20, 57].
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + usersToJson(users) + ", " + intToString(nextStartOffset) + ", " + intToString(count) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        // The arguments are passed with the start offset before the count, which is the reverse of
        // the order they were read in.
        Blacklist.__private.checkBlacklistForUser(user, startOffset, howMany, callback);
    }
    
    private static void handleBlacklistCheckBlacklistOfUserForUser(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Checks whether one user blocks another; positions 0 and 1 each hold a user object.
        Logger.verbose("MBJSAPITunnel", "Blacklist_checkBlacklistOfUserForUser");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        User user1;
        User user2;
        final Blacklist.__private.IIsBlockedUserCallback callback;
        
        try {
            // The first user is parsed from position 0; its failure is logged under the name
            // "user".
            user1 = parseUser(parameterValues, 0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + exception.getMessage());
            return;
        }
        try {
            // The second user comes from position 1 and is logged as targetUser on failure.
            user2 = parseUser(parameterValues, 1);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter targetUser from incoming message: " + exception.getMessage());
            return;
        }
        
        callback = new Blacklist.__private.IIsBlockedUserCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final boolean inBlacklist)
            {
                // Reply values: status, error, then true or false from booleanToString.
                evaluator.evaluateScript("{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + booleanToString(inBlacklist) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                 );
            }
        };
        
        // Both users go to Blacklist.__private.isBlockedUser in the order read.
        Blacklist.__private.isBlockedUser(user1, user2, callback);
    }
    
    // FacebookInterface Tunnel Handlers
    
    private static void handleFacebookIsSessionValid(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Asks whether the Facebook session is valid. No positional argument is read.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_isSessionValid");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        // Only the callback position is needed.
        final int callbackId = tempCallbackId;
        
        final FacebookSessionRalnevanInterface.IsSessionValidCallback callback;
        callback = new FacebookSessionRalnevanInterface.IsSessionValidCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, boolean isValid) {
                // This reply has no error value: just the status ordinal and a boolean, such as
                // [0, true].
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + booleanToString(isValid) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        // The check takes only the callback.
        FacebookSessionRalnevanInterface.isSessionValid(callback);
    }
    
    private static void handleFacebookLoginToFacebook(final ScriptEvaluator evaluator, final Activity activity, final JSONObject tunnelPayload) {
        // Starts a Facebook login on the given activity. No positional argument is read.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_loginToFacebook");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        final FacebookSessionRalnevanInterface.LoginCallback callback;
        callback = new FacebookSessionRalnevanInterface.LoginCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // Reply values: a cancelable status ordinal and the error JSON or null.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + cancelableAPIStatusToString(status) + ", " + errorToJson(error) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        // The activity is needed because the login may show UI over it.
        FacebookSessionRalnevanInterface.loginToFacebook(activity, callback);
    }
    
    private static void handleFacebookShowShareDialog(final ScriptEvaluator evaluator, final Activity activity, final JSONObject tunnelPayload) {
        // Shows the Facebook share dialog. No positional argument is read.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_showShareDialog");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        final FacebookSessionRalnevanInterface.ShareDialogCallback callback;
        callback = new FacebookSessionRalnevanInterface.ShareDialogCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // Reply values: cancelable status ordinal and error.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + cancelableAPIStatusToString(status) + ", " + errorToJson(error) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        // The activity and the callback are the only inputs.
        FacebookSessionRalnevanInterface.showShareDialog(activity, callback);
    }
    
    private static void handleFacebookShowInviteDialog(final ScriptEvaluator evaluator, final Activity activity, final JSONObject tunnelPayload) {
        // Shows the Facebook invite dialog for the user id string at position 0.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_showInviteDialog");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        String userId;
        try {
            // A missing user id returns before any dialog is shown.
            userId = parameterValues.getString(0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter userId from incoming message: " + exception.getMessage());
            return;
        }
        
        final FacebookSessionRalnevanInterface.InviteDialogCallback callback;
        callback = new FacebookSessionRalnevanInterface.InviteDialogCallback() {
            @Override
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // Reply values: cancelable status ordinal and error.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + cancelableAPIStatusToString(status) + ", " + errorToJson(error) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        // The activity, the id and the callback go to showInviteDialog in that order.
        FacebookSessionRalnevanInterface.showInviteDialog(activity, userId, callback);
    }
    
    private static void handleFacebookGetFriends(final ScriptEvaluator evaluator, final Activity activity, final JSONObject tunnelPayload) {
        // Fetches a page of Facebook friends. Position 0 is how many, position 1 the offset.
        Logger.verbose("MBJSAPITunnel", "FacebookInterface_getFriends");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        final int callbackId = tempCallbackId;
        
        int howMany;
        int offset;
        try {
            // Both paging values are read as ints; either one missing stops the request.
            howMany = parameterValues.getInt(0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter howMany from incoming message: " + exception.getMessage());
            return;
        }
        try {
            offset = parameterValues.getInt(1);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter offset from incoming message: " + exception.getMessage());
            return;
        }
        
        final FacebookSessionRalnevanInterface.GetFriendsCallback callback;
        callback = new FacebookSessionRalnevanInterface.GetFriendsCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<FacebookUser> friends) {
                // facebookUsersToJson gives [] for a null or empty result; a null entry inside the
                // list is written as null.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + facebookUsersToJson(friends) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }
        };
        
        // The activity comes first, then how many, then the offset, then the callback.
        FacebookSessionRalnevanInterface.getFriends(activity, howMany, offset, callback);
    }
    
    // Ralnevan Tunnel Handlers
    
    private static void handleRalnevanInitialize(final Activity activity, final JSONObject tunnelPayload) {
        // Initializes the SDK from script. There is no callback, so no callback position is
        // computed and no reply is sent.
        Logger.verbose("MBJSAPITunnel", "Ralnevan_initializeRalnevanWithStandardParameters");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        ServerMode serverEnvironment;
        String appId;
        String appVersion;
        String consumerKey;
        String consumerSecret;
        
        try {
            // parseServerMode turns the int at position 0 into a ServerMode constant by ordinal,
            // so 1 selects the second constant; a non-int or out-of-range value stops
            // initialization.
            serverEnvironment = parseServerMode(parameterValues);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter serverEnvironment from incoming message: " + exception.getMessage());
            return; 
        }
        try {
            // Positions 1 to 4 hold the app id, app version, consumer key and consumer secret,
            // each as a string.
            appId = parameterValues.getString(1);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter appId from incoming message: " + exception.getMessage());
            return;
        }
        try {
            appVersion = parameterValues.getString(2);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter appVersion from incoming message: " + exception.getMessage());
            return;
        }
        try {
            consumerKey = parameterValues.getString(3);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter consumerKey from incoming message: " + exception.getMessage());
            return;
        }
        try {
            consumerSecret = parameterValues.getString(4);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter consumerSecret from incoming message: " + exception.getMessage());
            return;
        }
        
        // All five values go to Ralnevan.__private.initialize2 with the activity first.
        Ralnevan.__private.initialize2(activity, serverEnvironment, appId, appVersion, consumerKey, consumerSecret);
    }
    
    private static void handleRalnevanAttemptToReestablishSession(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Tries to restore a previous session. No positional argument is read.
        Logger.verbose("MBJSAPITunnel", "Ralnevan_attemptToReestablishSession");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final com.ralnevan.global.android.Ralnevan.__private.IAttemptToReestablishSessionCallback callback;
        
        callback = new com.ralnevan.global.android.Ralnevan.__private.IAttemptToReestablishSessionCallback()
        {
            @Override
            public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final boolean sessionEstablished)
            {
                // Reply values: status, error, and whether a session was established as true or
                // false.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + booleanToString(sessionEstablished) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }        
        };
        
        // The attempt takes only the callback.
        com.ralnevan.global.android.Ralnevan.__private.attemptToReestablishSession(callback);
    }
    
    private static void handleRalnevanGetVendorId(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Fetches the vendor id. No positional argument is read.
        Logger.verbose("MBJSAPITunnel", "Ralnevan_getRalnevanVendorId");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final Ralnevan.__private.IGetRalnevanVendorIdCallback callback;
        
        callback = new Ralnevan.__private.IGetRalnevanVendorIdCallback()
        {
            @Override
            public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final String vendorId)
            {
                // The vendor id is quoted with quoteString, so a value such as abc reaches the
                // script as "abc".
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + quoteString(vendorId) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }        
        };
        
        // Calls the getRalnevanVendorId2 variant, whose callback carries status, error and the id.
        Ralnevan.__private.getRalnevanVendorId2(callback);
    }
    
    private static void handleRalnevanGetSdkVersion(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Fetches the SDK version string. No positional argument is read.
        Logger.verbose("MBJSAPITunnel", "Ralnevan_getSDKVersion");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final Ralnevan.__private.IGetSDKVersionCallback callback;
        
        callback = new Ralnevan.__private.IGetSDKVersionCallback()
        {
            @Override
            public void onResult(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final String sdkVersion)
            {
                // Reply values: status, error, the quoted version string.
                evaluator.evaluateScript(
                        "{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + quoteString(sdkVersion) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                    );
            }        
        };
        
        // getSDKVersion2 is the variant that reports through this status-and-error callback.
        Ralnevan.__private.getSDKVersion2(callback);
    }
    
    // People Tunnel Handlers
    
    private static void handlePeopleGetCurrentUser(final ScriptEvaluator evaluator, final JSONObject tunnelPayload) {
        // Fetches the current user. No positional argument is read.
        Logger.verbose("MBJSAPITunnel", "People_getCurrentUser");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        final People.IGetCurrentUserCallback callback;
        
        callback = new People.IGetCurrentUserCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final User user)
            {
                // Reply values: status, error, the user JSON or null.
                evaluator.evaluateScript("{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + userToJson(user) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                 );
            }        
        };
        
        // The request takes only the callback.
        People.getCurrentUser(callback);
        
    }
    
    private static void handlePeopleGetUserForId(final ScriptEvaluator evaluator, final JSONObject tunnelPayload){
        // Fetches one user by the id string at position 0.
        Logger.verbose("MBJSAPITunnel", "People_getUserForId");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelPayload.getString("parameterValues"));
        } catch (JSONException exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + exception.getMessage());
            return;
        }
        
        final String functions = tunnelPayload.optString("functions");
        int tempCallbackId;
        if (functions == "") {
            tempCallbackId = parameterValues.length() - 1;
        } else {
            JSONArray temp;
            try {
                temp = new JSONArray(functions);
                tempCallbackId = temp.optInt(0, -1);
            } catch (JSONException exception) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: " + exception.getMessage());
                return;
            }
        }
        
        final int callbackId = tempCallbackId;
        
        String userId;
        try {
            // The id is read with getString at position 0.
            userId = parameterValues.getString(0);
        } catch (Exception exception) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter userId from incoming message: " + exception.getMessage());
            return;
        }
        
        final People.IGetUserCallback callback;
        callback = new People.IGetUserCallback()
        {
            @Override
            public void onComplete(final SimpleAPIStatus status, final com.ralnevan.global.android.lang.Error error, final User user)
            {
                // Reply values: status, error, the user JSON or null.
                evaluator.evaluateScript("{" +
                        "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", " + userToJson(user) + "]," +
                        "\"callback\": " + JSONObject.quote(parameterValues.optString(callbackId, "-1")) +
                        "}"
                 );
            }
        };
        
        // The id and the callback go to People.getUser.
        People.getUser(userId, callback);
    }

    /* Defines a handler for each script API */
    private static void getUsersForIds(final ScriptEvaluator evaluator, final JSONObject json) {
        // Fetches several users; position 0 holds a JSON array of id strings.
        Logger.verbose("MBJSAPITunnel", "People_getUsersForIds");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        // The callback index comes from "functions" if given, otherwise it is the last parameter
        int callback;
        String functionString = json.optString("functions");
        // Unlike the handlers above, this group tests the functions text with isEmpty.
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            // Fallback: with arguments [["u1","u2"], "cb5"] the position is 1.
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        List<String> userIds;
        try {
            // The id array becomes a List of strings.
            userIds = getStringListParameter(parameters, 0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter userIds from incoming message: " + e.getMessage());
            return;
        }
        People.getUsers(userIds, new People.IGetUsersCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<User> users) {
                // Reply values: status, error, and the users as an array, which is [] when the
                // result is null or empty.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error)
                 + ", " + usersToJson(users) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    private static void getFriendsForUser(final ScriptEvaluator evaluator, final JSONObject json) {
        // Fetches a page of a user's friends. Arguments: 0 the user object, 1 how many, 2 the
        // offset.
        Logger.verbose("MBJSAPITunnel", "People_getFriendsForUser");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        User user;
        try {
            // The user object at position 0 is parsed with its key prefix stripped.
            user = parseUser(parameters, 0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
            return;
        }
        int howMany;
        try {
            // How many friends to return, as an int.
            howMany = parameters.getInt(1);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter howMany from incoming message: " + e.getMessage());
            return;
        }
        int offset;
        try {
            // The page offset, as an int.
            offset = parameters.getInt(2);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter offset from incoming message: " + e.getMessage());
            return;
        }
        // Here the count goes before the offset, matching the order the values were read.
        People.getFriends(user, howMany, offset, new People.IGetFriendsCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<User> users, int startOffset, int totalPossibleResultCount) {
                // Five reply values: status, error, users, the start offset and the total possible
                // result count, both as bare numbers.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error)
                 + ", " + usersToJson(users) + ", " + intToString(startOffset) + ", " + intToString(totalPossibleResultCount) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1"))
                 + "}");
            }                    
        });
    }

    private static void getFriendsWithGameForUser(final ScriptEvaluator evaluator, final JSONObject json) {
        // Same arguments as getFriendsForUser, but served by the private People API.
        Logger.verbose("MBJSAPITunnel", "People_getFriendsWithGameForUser");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        User user;
        try {
            // The user object comes from position 0.
            user = parseUser(parameters, 0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: " + e.getMessage());
            return;
        }
        int howMany;
        try {
            // How many results, at position 1.
            howMany = parameters.getInt(1);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter howMany from incoming message: " + e.getMessage());
            return;
        }
        int offset;
        try {
            // The offset, at position 2.
            offset = parameters.getInt(2);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter offset from incoming message: " + e.getMessage());
            return;
        }
        // The private variant reports through IFriendsPageCallback, whose results have the same
        // shape as the public one.
        People.__private.getFriends(user, howMany, offset, new People.__private.IFriendsPageCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<User> users, int startOffset, int totalPossibleResultCount) {
                // The reply layout matches getFriendsForUser: status, error, users, start offset,
                // total count.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error)
                 + ", " + usersToJson(users) + ", " + intToString(startOffset) + ", " + intToString(totalPossibleResultCount) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1"))
                 + "}");
            }                    
        });
    }

    private static void sendFriendInviteToUserIfPossible(final ScriptEvaluator evaluator, final JSONObject json) {
        // Takes the user id string at position 0 and passes it to People.__private.removeFriend.
        Logger.verbose("MBJSAPITunnel", "People_sendFriendInviteToUserIfPossible");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        String userId;
        try {
            // The id is required; without it no call is made.
            userId = parameters.getString(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter userId from incoming message: " + e.getMessage());
            return;
        }
        // The reply carries only the status ordinal and the error.
        People.__private.removeFriend(userId, new People.__private.IRemoveFriendCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + "]," + "\"callback\": "
                 + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    private static void checkProfanity(final ScriptEvaluator evaluator, final JSONObject json) {
        // Checks a text, given at position 0, for profanity.
        Logger.verbose("MBJSAPITunnel", "Profanity_checkProfanity");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        String text;
        try {
            // The text is read with getString; a missing text means no check is made.
            text = parameters.getString(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter text from incoming message: " + e.getMessage());
            return;
        }
        Profanity.checkProfanity(text, new Profanity.ICheckProfanityCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    boolean textIsValid) {
                // Reply values: status, error, and whether the text is valid as true or false.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error) + ", "
                 + booleanToString(textIsValid) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    private static void sendRemoteNotificationToUserId(final ScriptEvaluator evaluator, final JSONObject json) {
        // Sends a push notification to a user id. Positions 0 to 8: recipient id, message, badge
        // number, sound, collapse key, style, icon URL, extra keys array, extra values array.
        Logger.verbose("MBJSAPITunnel", "RemoteNotification_sendToUserId");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        String recipientId;
        try {
            // The recipient id string is at position 0.
            recipientId = parameters.getString(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter recipientId from incoming message: "
                    + e.getMessage());
            return;
        }
        String message;
        try {
            // The message text at position 1.
            message = parameters.getString(1);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter message from incoming message: " + e.getMessage());
            return;
        }
        int badge;
        try {
            // The badge at position 2 must be readable as an int.
            badge = parameters.getInt(2);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter badge from incoming message: " + e.getMessage());
            return;
        }
        String sound;
        try {
            // Sound, collapse key, style and icon URL follow at positions 3 to 6, each a required
            // string.
            sound = parameters.getString(3);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter sound from incoming message: " + e.getMessage());
            return;
        }
        String collapseKey;
        try {
            collapseKey = parameters.getString(4);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter collapseKey from incoming message: "
                    + e.getMessage());
            return;
        }
        String style;
        try {
            style = parameters.getString(5);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter style from incoming message: " + e.getMessage());
            return;
        }
        String iconUrl;
        try {
            iconUrl = parameters.getString(6);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
            return;
        }
        List<String> extrasKeys;
        try {
            // Extra keys come as a string array at position 7.
            extrasKeys = getStringListParameter(parameters, 7);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter extrasKeys from incoming message: "
                    + e.getMessage());
            return;
        }
        List<String> extrasValues;
        // Extra values come as a string array at position 8; with the default rule the callback id
        // sits at position 9.
        try {
            extrasValues = getStringListParameter(parameters, 8);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter extrasValues from incoming message: "
                    + e.getMessage());
            return;
        }
        // All nine values are passed in the order read, then the callback.
        RemoteNotification.__private.sendNotification(recipientId, message, badge, sound, collapseKey, style, iconUrl, extrasKeys,
                extrasValues, new RemoteNotification.__private.ISend2Callback() {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                            RemoteNotificationResponse response) {
                        // Reply values: status, error, and the notification response JSON or null.
                        evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status)
                         + ", " + errorToJson(error) + ", " + remoteNotificationResponseToJson(response) + "]," + "\"callback\": "
                         + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
                    }                    
                });
    }

    private static void sendRemoteNotificationToUser(final ScriptEvaluator evaluator, final JSONObject json) {
        // Same as the id variant, except that position 0 holds a user object instead of an id
        // string.
        Logger.verbose("MBJSAPITunnel", "RemoteNotification_sendToUser");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        User recipient;
        try {
            // The recipient is parsed with parseUser; a failure is logged under the name "user".
            recipient = parseUser(parameters, 0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter user from incoming message: "
                    + e.getMessage());
            return;
        }
        String message;
        try {
            // Positions 1 to 8 match the id variant.
            message = parameters.getString(1);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter message from incoming message: " + e.getMessage());
            return;
        }
        int badge;
        try {
            badge = parameters.getInt(2);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter badge from incoming message: " + e.getMessage());
            return;
        }
        String sound;
        try {
            sound = parameters.getString(3);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter sound from incoming message: " + e.getMessage());
            return;
        }
        String collapseKey;
        try {
            collapseKey = parameters.getString(4);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter collapseKey from incoming message: "
                    + e.getMessage());
            return;
        }
        String style;
        try {
            style = parameters.getString(5);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter style from incoming message: " + e.getMessage());
            return;
        }
        String iconUrl;
        try {
            iconUrl = parameters.getString(6);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter iconUrl from incoming message: " + e.getMessage());
            return;
        }
        List<String> extrasKeys;
        try {
            // Extra keys from position 7.
            extrasKeys = getStringListParameter(parameters, 7);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter extrasKeys from incoming message: "
                    + e.getMessage());
            return;
        }
        List<String> extrasValues;
        try {
            // Extra values from position 8.
            extrasValues = getStringListParameter(parameters, 8);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter extrasValues from incoming message: "
                    + e.getMessage());
            return;
        }
        // This call takes a User as its first argument, where the id variant passes a string.
        RemoteNotification.__private.sendNotification(recipient, message, badge, sound, collapseKey, style, iconUrl, extrasKeys,
                extrasValues, new RemoteNotification.__private.ISend2Callback() {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                            RemoteNotificationResponse response) {
                        // Reply values: status, error, response JSON or null.
                        evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status)
                         + ", " + errorToJson(error) + ", " + remoteNotificationResponseToJson(response) + "]," + "\"callback\": "
                         + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
                    }                    
                });
    }

    private static void getRemoteNotificationsEnabled(final ScriptEvaluator evaluator, final JSONObject json) {
        // Reads whether remote notifications are enabled. No positional argument is read.
        Logger.verbose("MBJSAPITunnel", "RemoteNotification_getRemoteNotificationsEnabled");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.IGetRemoteNotificationsEnabledCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    boolean canBeNotified) {
                // Reply values: status, error, and true or false.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", " + errorToJson(error)
                 + ", " + booleanToString(canBeNotified) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    private static void setRemoteNotificationsEnabled(final ScriptEvaluator evaluator, final JSONObject json) {
        // Turns remote notifications on or off with the boolean at position 0.
        Logger.verbose("MBJSAPITunnel", "RemoteNotification_setRemoteNotificationsEnabled");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        boolean enabled;
        try {
            // A missing value, or one that cannot be read as a boolean, stops the call.
            enabled = parameters.getBoolean(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter enabled from incoming message: " + e.getMessage());
            return;
        }
        RemoteNotification.setRemoteNotificationsEnabled(enabled, new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // The reply carries only the status ordinal and the error.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                 + errorToJson(error) + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    private static void redeemRewardCode(final ScriptEvaluator evaluator, final JSONObject json) {
        // Redeems a reward code given as the string at position 0.
        Logger.verbose("MBJSAPITunnel", "Reward_redeemRewardCode");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        String code;
        try {
            // The code is required.
            code = parameters.getString(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter code from incoming message: " + e.getMessage());
            return;
        }
        Reward.redeemRewardCode(code, new Reward.IRedeemRewardCodeCallback() {
            @Override
            public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    User inviter, int redemptions, String payload) {
                // Five reply values: status, error, the inviting user or null, the number of
                // redemptions and the quoted payload string.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                 + errorToJson(error) + ", " + userToJson(inviter) + ", " + intToString(redemptions) + ", " + quoteString(payload)
                 + "]," + "\"callback\": " + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    private static void openFriendPicker(final ScriptEvaluator evaluator, final Activity nativeActivity,
            final JSONObject json) {
        // Opens the friend picker; position 0 limits how many friends can be selected.
        Logger.verbose("MBJSAPITunnel", "SocialService_openFriendPicker");
        JSONArray parameters;
        try {
            parameters = new JSONArray(json.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }
        int callback;
        String functionString = json.optString("functions");
        if (!functionString.isEmpty()) {
            try {
                JSONArray callbacks = new JSONArray(functionString);
                callback = callbacks.optInt(0, -1);
            } catch (JSONException e) {
                Logger.error("MBJSAPITunnel", "Failed to create array from functions in incoming message: "
                        + e.getMessage());
                return;
            }
        } else {
            callback = parameters.length() - 1;
        }
        final int callbackFinal = callback;

        int maxFriendsToSelect;
        try {
            // The limit is read with getInt.
            maxFriendsToSelect = parameters.getInt(0);
        } catch (Exception e) {
            Logger.error("MBJSAPITunnel", "Failed to get parameter maxFriendsToSelect from incoming message: "
                    + e.getMessage());
            return;
        }
        // The picker reports a DismissableAPIStatus and two separate user lists.
        Service.openFriendPicker(nativeActivity, maxFriendsToSelect, new Service.IOpenFriendPickerCallback() {
            @Override
            public final void onComplete(DismissableAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<User> pickedFriends, List<User> invitedFriends) {
                // Reply values: dismissable status ordinal, error, picked friends array and
                // invited friends array, each array [] when empty.
                evaluator.evaluateScript("{" + "\"parameterValues\": [" + dismissableAPIStatusToString(status) + ", "
                 + errorToJson(error) + ", " + usersToJson(pickedFriends) + ", " + usersToJson(invitedFriends) + "]," + "\"callback\": "
                 + JSONObject.quote(parameters.optString(callbackFinal, "-1")) + "}");
            }                    
        });
    }

    /*
     * Handles JS API tunnel messages by forwarding them to the native social, user settings and
     * web UI services, and reports callback results back to the script side.
     */
    private static final String MBJSApiTunnelTag = "MBJSAPITunnel";

    /**
     * Opens the player inviter. No positional argument is read.
     */
    private static void handleOpenPlayerInviter(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        Logger.verbose(MBJSApiTunnelTag, "SocialService_openPlayerInviter");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // The argument count is kept only for the fallback below, where a count of 3 gives
        // callback position 2.
        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        // The callback id is at the first index listed in "functions", or else the last parameter
        String functions = params.optString("functions");
        // optString gives the empty string when the message has no "functions" entry.
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        // A final copy so the anonymous callback can capture the position.
        final int finalCallbackIndex = callbackIndex;

        // The fully qualified name selects the Service in the ww social package, not the imported
        // common Service used by the neighbouring handlers.
        com.ralnevan.ww.android.social.Service.openPlayerInviter(activity,
            new com.ralnevan.ww.android.social.Service.IOpenPlayerInviterCallback() {
                @Override
                public final void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    // Reply values: cancelable status ordinal and error.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.cancelableAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handleExecuteLogin(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        // Runs the social login flow on the activity. No positional argument is read.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_executeLogin");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            // Fallback: the last argument holds the callback id.
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        // The activity and the callback go to Service.executeLogin.
        Service.executeLogin(activity,
            new Service.IExecuteLoginCallback() {
                @Override
                public final void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    // Reply values: cancelable status ordinal and error.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.cancelableAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handleExecuteLoginWithParams(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        // Runs the login flow with extra parameters given as a key array at position 0 and a value
        // array at position 1.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_executeLoginWithParams");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        List<String> keys;
        try {
            // Keys become a List of strings.
            keys = getStringListParameter(parameterValues, 0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter keys from incoming message: " + e.getMessage());
            return;
        }
        List<String> values;
        try {
            // Values become a second List of strings.
            values = getStringListParameter(parameterValues, 1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter values from incoming message: " + e.getMessage());
            return;
        }

        // The private list-based login receives the activity, both lists and the callback.
        Service.__private.executeLoginWithLists(activity, keys, values,
            new Service.__private.IExecuteLoginWithParamsCallback() {
                @Override
                public final void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.cancelableAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handleExecuteLogout(final ScriptEvaluator scriptEvaluator,
            JSONObject params) {
        // Logs out. No positional argument is read.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_executeLogout");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        // Service.executeLogout needs no activity, only the callback.
        Service.executeLogout(
            new Service.IExecuteLogoutCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    // Reply values: simple status ordinal and error.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.simpleAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handleOpenUserProfile(Activity activity, JSONObject params) {
        // Opens a user's profile from the user object at position 0. There is no callback, so no
        // reply is sent.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_openUserProfile");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        User user;
        try {
            // The user object has its key prefix stripped before the User is filled.
            user = parseUser(parameterValues, 0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter user from incoming message: " + e.getMessage());
            return;
        }

        // The activity and the parsed user go to Service.openUserProfile.
        Service.openUserProfile(activity,
            user);
    }

    private static void handleShowCommunityButton(Activity activity, JSONObject params) {
        // Reads a gravity at position 0 and a theme string at position 1, then calls
        // Service.__private.showBalanceButtonAt; no reply is sent.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_showCommunityButton");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        Service.__private.Gravity gravity;
        try {
            // parseGravity turns the int at position 0 into a Gravity constant by ordinal; a
            // non-int or out-of-range value stops the call.
            gravity = parseGravity(parameterValues);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter gravity from incoming message: " + e.getMessage());
            return;
        }
        String theme;
        try {
            // The theme string is at position 1.
            theme = parameterValues.getString(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter theme from incoming message: " + e.getMessage());
            return;
        }

        // The activity, gravity and theme are passed in that order.
        Service.__private.showBalanceButtonAt(activity,
            gravity,
            theme);
    }

    private static void handleShowToast(JSONObject params) {
        // Passes the text at position 0 to Service.__private.configure; no reply is sent.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_showToast");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        String displayText;
        try {
            // The display text is required.
            displayText = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter displayText from incoming message: " + e.getMessage());
            return;
        }

        Service.__private.configure(displayText);
    }

    private static void handleOpenBankDialog(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        // Opens the bank dialog. No positional argument is read.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_openBankDialog");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        // The activity and callback go to Service.openBankDialog.
        Service.openBankDialog(activity,
            new Service.IOpenBankDialogCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    // Reply values: simple status ordinal and error.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.simpleAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handleShowBalanceButton(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        // Shows the balance button at a given rectangle: x, y, width and height at positions 0 to
        // 3, each an int.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_showBalanceButton");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        int x;
        try {
            // The four ints are read in order, and the first one missing stops the call.
            x = parameterValues.getInt(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter x from incoming message: " + e.getMessage());
            return;
        }
        int y;
        try {
            y = parameterValues.getInt(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter y from incoming message: " + e.getMessage());
            return;
        }
        int width;
        try {
            width = parameterValues.getInt(2);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter width from incoming message: " + e.getMessage());
            return;
        }
        int height;
        try {
            height = parameterValues.getInt(3);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter height from incoming message: " + e.getMessage());
            return;
        }

        // The activity comes first, then the four ints in the order read, then the callback.
        Service.__private.showBalanceButton(activity,
            x,
            y,
            width,
            height,
            new Service.__private.IShowBalanceButtonCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                    // Reply values: simple status ordinal and error.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.simpleAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handleGetCurrentBalanceDetails(final ScriptEvaluator scriptEvaluator,
            JSONObject params) {
        // Fetches balance display details for an image height given as an int at position 0.
        Logger.verbose(MBJSApiTunnelTag, "SocialService_getCurrentBalanceDetails");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        int imageHeight;
        try {
            // The height is required.
            imageHeight = parameterValues.getInt(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter imageHeight from incoming message: " + e.getMessage());
            return;
        }

        Service.getCurrentBalanceDetails(imageHeight,
            new Service.IGetCurrentBalanceDetailsCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, int imageWidth,
                    String currencyName, String currencyIconUrl, String balanceImageUrl) {
                    // Six reply values: status, error, image width as a number, then the currency
                    // name, currency icon URL and balance image URL, each quoted.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.simpleAPIStatusToString(status)
                            + ", " + JsApiTunnelHandlers.errorToJson(error)
                            + ", " + JsApiTunnelHandlers.intToString(imageWidth)
                            + ", " + JsApiTunnelHandlers.quoteString(currencyName)
                            + ", " + JsApiTunnelHandlers.quoteString(currencyIconUrl)
                            + ", " + JsApiTunnelHandlers.quoteString(balanceImageUrl)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handlePresentProfileImagePicker(final ScriptEvaluator scriptEvaluator,
            Activity activity, JSONObject params) {
        // Opens the profile image picker. No positional argument is read.
        Logger.verbose(MBJSApiTunnelTag, "UserSettings_presentProfileImagePicker");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        // USUserSettings.showAvatarPicker reports an error and an image URL, with no status.
        USUserSettings.showAvatarPicker(activity,
            new USUserSettings.AvatarCallback() {
                @Override
                public final void onResult(com.ralnevan.global.android.lang.Error error, String imageUrl) {
                    // Three reply values, in this order: error JSON or null, the literal false,
                    // and the quoted image URL. The second value is false in every reply from this
                    // handler.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.errorToJson(error)
                            + ", " + JsApiTunnelHandlers.booleanToString(false)
                            + ", " + JsApiTunnelHandlers.quoteString(imageUrl)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handleSaveAccountProfile(final ScriptEvaluator scriptEvaluator,
            JSONObject params) {
        // Saves profile text. Positions 0 to 2 hold the first name, last name and an about-me
        // text.
        Logger.verbose(MBJSApiTunnelTag, "UserSettings_saveAccountProfile");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        String firstName;
        try {
            // Each string is required, and the first missing one stops the save.
            firstName = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter firstName from incoming message: " + e.getMessage());
            return;
        }
        String lastName;
        try {
            lastName = parameterValues.getString(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter lastName from incoming message: " + e.getMessage());
            return;
        }
        String aboutMe;
        try {
            aboutMe = parameterValues.getString(2);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter aboutMe from incoming message: " + e.getMessage());
            return;
        }

        // The three strings and the callback go to USUserSettings.saveAccountProfile.
        USUserSettings.saveAccountProfile(firstName,
            lastName,
            aboutMe,
            new USUserSettings.ISaveAccountProfileCallback() {
                @Override
                public final void onComplete(com.ralnevan.global.android.lang.Error error, User user) {
                    // Reply values: error JSON or null, then the user JSON or null; no status
                    // value.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.errorToJson(error)
                            + ", " + JsApiTunnelHandlers.userToJson(user)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handleSaveAccountSettings(final ScriptEvaluator scriptEvaluator,
            JSONObject params) {
        // Saves account settings. Arguments: 0 email, 1 password, 2 a mail opt-in boolean, 3 a
        // further boolean.
        Logger.verbose(MBJSApiTunnelTag, "UserSettings_saveAccountSettings");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        int parameterCount = parameterValues.length();
        int callbackIndex = -1;

        String functions = params.optString("functions");
        if (functions != "") {
            try {
                JSONArray functionIndexes = new JSONArray(functions);
                callbackIndex = functionIndexes.optInt(0, -1);
            }
            catch (JSONException e) {
                Logger.error(MBJSApiTunnelTag, "Failed to create array from functions in incoming message: "+ e.getMessage());
                return;
            }
        }
        else {
            callbackIndex = parameterCount - 1;
        }
        final int finalCallbackIndex = callbackIndex;

        String email;
        try {
            // The email is required.
            email = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter email from incoming message: " + e.getMessage());
            return;
        }
        String password;
        try {
            // The password is required.
            password = parameterValues.getString(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter password from incoming message: " + e.getMessage());
            return;
        }
        boolean allowMailOptIn;
        try {
            // The opt-in is read with getBoolean.
            allowMailOptIn = parameterValues.getBoolean(2);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter allowMailOptIn from incoming message: " + e.getMessage());
            return;
        }
        // Validated only; the value is not passed on
        try {
            parameterValues.getBoolean(3);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter isFacebookConnectEnabled from incoming message: " + e.getMessage());
            return;
        }

        // Three values reach the native call; the fourth argument only has to be readable.
        USUserSettings.saveAccountSettings(email,
            password,
            allowMailOptIn,
            new USUserSettings.ISaveAccountSettingsCallback() {
                @Override
                public final void onComplete(com.ralnevan.global.android.lang.Error error, User user) {
                    // Reply values: error and user, with no status value.
                    scriptEvaluator.evaluateScript(
                        "{\"parameterValues\": [" + JsApiTunnelHandlers.errorToJson(error)
                            + ", " + JsApiTunnelHandlers.userToJson(user)
                            + "],"
                            + "\"callback\": "
                            + JSONObject.quote(parameterValues.optString(finalCallbackIndex, "-1"))
                            + "}");
                }
            });
    }

    private static void handlePresentExperienceWithOptions(Activity activity, JSONObject params) {
        // Presents a web experience. Position 0 is its name and position 1 an options object.
        Logger.verbose(MBJSApiTunnelTag, "JSUIWindow_presentExperienceWithOptions");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        String experienceName;
        try {
            // The experience name is a required string.
            experienceName = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter experienceName from incoming message: " + e.getMessage());
            return;
        }
        JSONObject experienceOptions;
        try {
            // The options object is passed as parsed, without key sanitizing.
            experienceOptions = parameterValues.getJSONObject(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter experienceOptions from incoming message: " + e.getMessage());
            return;
        }

        // There is no callback and no reply.
        WebViewArchDelegate.presentExperience(activity,
            experienceName,
            experienceOptions);
    }

    private static void handlePresentExperienceWithTabAndOptions(Activity activity, JSONObject params) {
        // Presents an experience together with a tab. Positions: 0 experience name, 1 experience
        // options, 2 tab name, 3 tab options.
        Logger.verbose(MBJSApiTunnelTag, "JSUIWindow_presentExperienceWithTabAndOptions");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        String experienceName;
        try {
            // Experience name at position 0.
            experienceName = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter experienceName from incoming message: " + e.getMessage());
            return;
        }
        JSONObject experienceOptions;
        try {
            // Experience options object at position 1.
            experienceOptions = parameterValues.getJSONObject(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter experienceOptions from incoming message: " + e.getMessage());
            return;
        }
        String tabName;
        try {
            // Tab name at position 2.
            tabName = parameterValues.getString(2);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter tabName from incoming message: " + e.getMessage());
            return;
        }
        JSONObject tabOptions;
        try {
            // Tab options object at position 3.
            tabOptions = parameterValues.getJSONObject(3);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter tabOptions from incoming message: " + e.getMessage());
            return;
        }

        // All four values go to presentExperienceWithTab after the activity.
        WebViewArchDelegate.presentExperienceWithTab(activity,
            experienceName,
            experienceOptions,
            tabName,
            tabOptions);
    }

    private static void handlePresentTabWithOptions(Activity activity, JSONObject params) {
        // Presents a tab. Position 0 is the tab name and position 1 its options object.
        Logger.verbose(MBJSApiTunnelTag, "JSUIWindow_presentTabWithOptions");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        String tabName;
        try {
            // Tab name, required.
            tabName = parameterValues.getString(0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter tabName from incoming message: " + e.getMessage());
            return;
        }
        JSONObject tabOptions;
        try {
            // Options object, required.
            tabOptions = parameterValues.getJSONObject(1);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter tabOptions from incoming message: " + e.getMessage());
            return;
        }

        // No callback and no reply.
        WebViewArchDelegate.presentTab(activity,
            tabName,
            tabOptions);
    }

    private static void handleDismissAndReturnArrayToNative(JSONObject params) {
        // Closes the window and hands the string array at position 0 back to native code.
        Logger.verbose(MBJSApiTunnelTag, "JSUIWindow_dismissAndReturnArrayToNative");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(params.getString("parameterValues"));
        }
        catch (JSONException e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        List<String> arr;
        try {
            // The array becomes a List of strings; an empty array gives an empty list.
            arr = getStringListParameter(parameterValues, 0);
        }
        catch (Exception e) {
            Logger.error(MBJSApiTunnelTag, "Failed to get parameter arr from incoming message: " + e.getMessage());
            return;
        }

        // dismissWindow receives the list; no reply is sent to the script.
        WebViewArchDelegate.dismissWindow(arr);
    }

    /**
     * Log tag used by the handlers below; it holds the same text as the other tags in this class.
     */
    private static final String LOG_NAME = "MBJSAPITunnel";

    /**
     * Handles setOpaque: the flag at position 0 only has to be a readable boolean, and the call
     * then ends in WebViewArchDelegate.noOpAlt.
     */
    private static void setOpaque(JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "JSUIWindow_setOpaque");
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        try {
            // The value is only checked; it is not passed on.
            parameterValues.getBoolean(0);
        } catch (Exception e) {
            // An unreadable flag returns before noOpAlt is called.
            Logger.error(LOG_NAME, "Failed to get parameter shouldBeOpaque from incoming message: " + e.getMessage());
            return;
        }

        WebViewArchDelegate.noOpAlt();

    }

    /**
     * Opens the URL string at position 0 outside the app's web view.
     */
    private static void openUrl(final Activity activity, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "JSUIWindow_openURL");
        final String url;
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        try {
            // A missing URL returns before anything opens.
            url = parameterValues.getString(0);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter url from incoming message: " + e.getMessage());
            return;
        }

        // No callback and no reply.
        WebViewArchDelegate.openUrlExternally(activity, url);

    }

    /**
     * Presents the experience named by the key string at position 0.
     */
    private static void presentPageWithKey(final Activity activity, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "JSUIWindow_presentPageWithKey");
        final String key;
        JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        try {
            // The key is required.
            key = parameterValues.getString(0);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter key from incoming message: " + e.getMessage());
            return;
        }

        // Uses the two-argument presentExperience, which takes no options object.
        WebViewArchDelegate.presentExperience(activity, key);

    }

    /**
     * Fetches CPI products. No positional argument is read.
     */
    private static void getCpiProducts(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "CPIProduct_getProducts");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        // Declared final and assigned exactly once, in one of the two branches below.
        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            // The first number of the functions array, or -1.
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            // Fallback: the last argument position.
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;
        // CpiProducts.fetchProducts takes only the callback.
        CpiProducts.fetchProducts(new CpiProducts.ProductListCallback() {
            
            @Override
            public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<CPIProduct> products) {
                // Reply values: status, error, and the products array, which is [] when empty.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        cpiProductsToJson(products) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Accepts a CPI offer. Position 0 holds the product as an object.
     */
    private static void acceptCpiOffer(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "CPIProduct_acceptOffer");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final CPIProduct cpiProduct;
        try {
            // Key sanitizing, object creation and filling share one try, so a failure at any step
            // skips the offer.
            JSONObject cpiProductJson = sanitizeJsonKeys(parameterValues.getJSONObject(0));
            cpiProduct = new CPIProduct();
            cpiProduct.updateWithJsonObjectFromTunnel(cpiProductJson);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter product from incoming message: " + e.getMessage());
            return;
        }

        // The parsed product and the callback go to openProductInMarket.
        CpiProducts.openProductInMarket(cpiProduct, new CpiProducts.OpenProductCallback() {
            
            @Override
            public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // Reply values: status and error.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) +
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Fetches a page of games. Position 0 is how many, position 1 the start offset.
     */
    private static void getGames(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "Game_getGames");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final int howMany;
        try {
            // How many, as an int.
            howMany = parameterValues.getInt(0);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter howMany from incoming message: " + e.getMessage());
            return;
        }

        final int startOffset;
        try {
            // Start offset, as an int.
            startOffset = parameterValues.getInt(1);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter startOffset from incoming message: " + e.getMessage());
            return;
        }

        // The count goes before the offset, matching the read order.
        Games.getGames(howMany, startOffset, new Games.IGetGamesCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<Game> games, int offset, int totalGames) {
                // Five reply values: status, error, games array, offset and total number of games.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gamesToJson(games) + ", " +
                        intToString(offset) + ", " +
                        intToString(totalGames) +
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Fetches the current game. No positional argument is read.
     */
    private static void getCurrentGame(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "Game_getCurrentGame");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        Games.getCurrentGame(new Games.IGetCurrentGameCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, Game game) {
                // Reply values: status, error, the game JSON or null.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gameToJson(game) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Launches the game described by the object at position 0.
     */
    private static void launchGame(final ScriptEvaluator evaluator, final Activity activity, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "Game_launchGame");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final Game game;
        try {
            // parseGame reads position 0 with its key prefix stripped.
            game = parseGame(parameterValues); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter game from incoming message: " + e.getMessage());
            return;
        }

        // The activity, the game and the callback go to Games.launchGame.
        Games.launchGame(activity, game, new Games.ILaunchGameCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                // Reply values: status and error.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) +
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Shows the game described at position 0 in the store.
     */
    private static void showGameInStore(final ScriptEvaluator evaluator, final Activity activity, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "Game_showGameInStore");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final Game game;
        try {
            // The same parse as launchGame.
            game = parseGame(parameterValues); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter game from incoming message: " + e.getMessage());
            return;
        }

        // Games.openGameInMarket receives the activity, the game and the callback.
        Games.openGameInMarket(activity, game, new Games.IOpenGameInMarketCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) +
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Fetches a leaderboard by the id string at position 0.
     */
    private static void getLeaderboardForId(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getLeaderboardForId");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final String leaderboardId;
        try {
            // The id is required.
            leaderboardId = parameterValues.getString(0); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboardId from incoming message: " + e.getMessage());
            return;
        }

        Leaderboard.getLeaderboard(leaderboardId, new Leaderboard.IGetLeaderboardCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    GameLeaderboard leaderboard) {
                // Reply values: status, error, the leaderboard JSON or null.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gameLeaderboardToJson(leaderboard) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Fetches several leaderboards by an id array at position 0.
     */
    private static void getLeaderboardsForIds(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getLeaderboardsForIds");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final List<String> leaderboardIds;
        try {
            // The id array becomes a List of strings.
            leaderboardIds = getStringListParameter(parameterValues, 0); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboardIds from incoming message: " + e.getMessage());
            return;
        }

        Leaderboard.getLeaderboards(leaderboardIds, new Leaderboard.IGetLeaderboardsCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<GameLeaderboard> leaderboards) {
                // Reply values: status, error, and the leaderboards array, [] when empty.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gameLeaderboardsToJson(leaderboards) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Fetches all leaderboards. No positional argument is read.
     */
    private static void getAllLeaderboards(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getAllLeaderboards");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        Leaderboard.getAllLeaderboards(new Leaderboard.IGetAllLeaderboardsCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<GameLeaderboard> leaderboards) {
                // The reply layout matches the ids variant.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        gameLeaderboardsToJson(leaderboards) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Fetches scores. Arguments: 0 the leaderboard object, 1 a count, 2 a start index.
     */
    private static void getScoresForLeaderboard(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getScoresForLeaderboard");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final GameLeaderboard leaderboard;
        try {
            // parseGameLeaderboard reads position 0 with its key prefix stripped.
            leaderboard = parseGameLeaderboard(parameterValues);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
            return;
        }

        final int count;
        try {
            // The count, as an int at position 1.
            count = parameterValues.getInt(1); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter count from incoming message: " + e.getMessage());
            return;
        }

        final int startIndex;
        try {
            // The start index, as an int at position 2.
            startIndex = parameterValues.getInt(2); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter startIndex from incoming message: " + e.getMessage());
            return;
        }

        Leaderboard.getScores(leaderboard, count, startIndex, new Leaderboard.IGetScoresCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    List<Score> scores) {
                // Reply values: status, error, the scores array, [] when empty.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        scoresToJson(scores) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Same arguments as getScoresForLeaderboard, limited to friends' scores.
     */
    private static void getFriendsScoresForLeaderboard(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getFriendsScoresForLeaderboard");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final GameLeaderboard leaderboard;
        try {
            // Leaderboard object from position 0.
            leaderboard = parseGameLeaderboard(parameterValues);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
            return;
        }

        final int count;
        try {
            // Count at position 1.
            count = parameterValues.getInt(1); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter count from incoming message: " + e.getMessage());
            return;
        }

        final int startIndex;
        try {
            // Start index at position 2.
            startIndex = parameterValues.getInt(2); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter startIndex from incoming message: " + e.getMessage());
            return;
        }

        // The count goes before the start index, as in the read order.
        Leaderboard.getFriendsScores(leaderboard, count, startIndex, new Leaderboard.IGetFriendsScoresCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status,
                    com.ralnevan.global.android.lang.Error error, List<Score> scores) {
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        scoresToJson(scores) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Fetches one user's score. Position 0 is the leaderboard object and position 1 the user
     * object.
     */
    private static void getScoreForLeaderboard(final ScriptEvaluator evaluator, JSONObject tunnelMsg) {
        Logger.verbose(LOG_NAME, "GameLeaderboard_getScoreForLeaderboard");
        final JSONArray parameterValues;
        try {
            parameterValues = new JSONArray(tunnelMsg.getString("parameterValues"));
        } catch (JSONException e) {
            Logger.error(LOG_NAME, "Failed to get parameters from incoming message: " + e.getMessage());
            return;
        }

        final int _callbackIndex;
        String functions = tunnelMsg.optString("functions");
        if (!functions.isEmpty()) {
            JSONArray functionsArray;
            try {
                functionsArray = new JSONArray(functions);
            } catch (JSONException e) {
                Logger.error(LOG_NAME, "Failed to create array from functions in incoming message: " + e.getMessage());
                return;
            }
            _callbackIndex  = functionsArray.optInt(0, -1);
        } else {
            _callbackIndex = parameterValues.length() - 1;
        }
        final int callbackIndex = _callbackIndex;

        final GameLeaderboard leaderboard;
        try {
            // The leaderboard object from position 0.
            leaderboard = parseGameLeaderboard(parameterValues);
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter leaderboard from incoming message: " + e.getMessage());
            return;
        }

        final User user;
        try {
            // The user object from position 1.
            user = parseUser(parameterValues, 1); 
        } catch (Exception e) {
            Logger.error(LOG_NAME, "Failed to get parameter user from incoming message: " + e.getMessage());
            return;
        }

        Leaderboard.getScore(leaderboard, user, new Leaderboard.IGetScoreCallback() {
            
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error,
                    Score score) {
                // Reply values: status, error, the score JSON or null.
                evaluator.evaluateScript(
                        "{\"parameterValues\": [" +
                        simpleAPIStatusToString(status) + ", " +
                        errorToJson(error) + ", " +
                        scoreToJson(score) + 
                        "],\"callback\": " + JSONObject.quote(parameterValues.optString(callbackIndex, "-1")) + "}");
            }
        });

    }

    /**
     * Updates the current user's score. Position 0 is the leaderboard object and position 1 the
     * score as a number.
     */
    private static void handleGameLeaderboardUpdateScore(final ScriptEvaluator evaluator, final JSONObject dWJsArgs) {
        JSONArray parameters;
        Logger.verbose("MBJSAPITunnel", "GameLeaderboard_updateCurrentUserScoreForLeaderboard");

        // The first array contains an array of the parameter values passed to the native method:

        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters from incoming message: " + e.getMessage()));
            return;
        }

        // The second array gives the index of the JS callback passed in:

        final String dWJsFunctions = dWJsArgs.optString("functions");
        // -1 is only an initial value; both branches below assign it or return.
        int callback_index = -1;
        if (!dWJsFunctions.equals("")) {
            try {
                callback_index = new JSONArray(dWJsFunctions).optInt(0, -1);
            } catch (final JSONException e) {
                Logger.error("MBJSAPITunnel",
                        ("Failed to create array from functions in incoming message: " + e.getMessage()));
                return;
            }
        } else {
            // Fallback: the last argument, so [{board}, 1200, "cb3"] gives position 2.
            callback_index = parameters.length() - 1;
        }

        // Next, extract each native input parameter one at a time, and
        // then call the corresponding native method:
        com.ralnevan.global.android.data.GameLeaderboard leaderboard;
        double score;
        // A final copy for the anonymous callback.
        final int callback_index1 = callback_index;

        try {
            leaderboard = parseGameLeaderboard(parameters);
        } catch (final Exception e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameter leaderboard from incoming message: " + e
                    .getMessage()));
            return;
        }
        try {
            // The score is read with getDouble, so both whole and fractional numbers are accepted.
            score = parameters.getDouble(1);
        } catch (final Exception e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameter value from incoming message: " + e.getMessage()));
            return;
        }
        // The leaderboard, the score and the callback go to Leaderboard.updateCurrentUserScore.
        Leaderboard.updateCurrentUserScore(
                leaderboard,
                score,

                new Leaderboard.IUpdateCurrentUserScoreCallback() {
                    @Override
                    public final void onComplete(
                            final com.ralnevan.global.android.lang.SimpleAPIStatus status,
                            final com.ralnevan.global.android.lang.Error error,
                            final com.ralnevan.global.android.data.Score score1) {
                        // Reply values: status, error, the resulting score JSON or null. The
                        // callback id goes through quoteString, which is JSONObject.quote, so the
                        // output matches the other handlers.
                        evaluator.evaluateScript("{\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                                + errorToJson(error) + ", " + scoreToJson(score1) + "]," + "\"callback\": "
                                + quoteString(parameters.optString(callback_index1, "-1")) + "}");
                    }
                }
        );
    }

    /**
     * Deletes the current user's score on the leaderboard given as the object at position 0.
     */
    private static void handleGameLeaderboardDeleteScore(final ScriptEvaluator evaluator, final JSONObject dWJsArgs) {
        JSONArray parameters;
        Logger.verbose("MBJSAPITunnel", "GameLeaderboard_deleteCurrentUserScoreForLeaderboard");

        // The first array contains an array of the parameter values passed to the native method:

        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters from incoming message: " + e.getMessage()));
            return;
        }

        // The second array gives the index of the JS callback passed in:

        final String dWJsFunctions = dWJsArgs.optString("functions");
        int callback_index = -1;
        if (!dWJsFunctions.equals("")) {
            try {
                callback_index = new JSONArray(dWJsFunctions).optInt(0, -1);
            } catch (final JSONException e) {
                Logger.error("MBJSAPITunnel",
                        ("Failed to create array from functions in incoming message: " + e.getMessage()));
                return;
            }
        } else {
            // Fallback: the last argument position.
            callback_index = parameters.length() - 1;
        }

        // Next, extract each native input parameter one at a time, and
        // then call the corresponding native method:
        com.ralnevan.global.android.data.GameLeaderboard leaderboard;
        final int callback_index1 = callback_index;

        try {
            // The leaderboard is the only data argument.
            leaderboard = parseGameLeaderboard(parameters);
        } catch (final Exception e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameter leaderboard from incoming message: " + e
                    .getMessage()));
            return;
        }
        // Leaderboard.deleteCurrentUserScore receives the leaderboard and the callback.
        Leaderboard.deleteCurrentUserScore(
                leaderboard,

                new Leaderboard.IDeleteCurrentUserScoreCallback() {
                    @Override
                    public final void onComplete(
                            final com.ralnevan.global.android.lang.SimpleAPIStatus status,
                            final com.ralnevan.global.android.lang.Error error) {
                        // Reply values: status and error.
                        evaluator.evaluateScript("{\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                                + errorToJson(error) + "]," + "\"callback\": "
                                + quoteString(parameters.optString(callback_index1, "-1")) + "}");
                    }
                }
        );
    }

    /**
     * Fetches active reward campaigns. No positional argument is read.
     */
    private static void handleRewardGetActiveCampaigns(final ScriptEvaluator evaluator, final JSONObject dWJsArgs) {
        JSONArray parameters;
        Logger.verbose("MBJSAPITunnel", "RewardCampaign_getActiveCampaigns");

        // The first array contains an array of the parameter values passed to the native method:

        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters from incoming message: " + e.getMessage()));
            return;
        }

        // The second array gives the index of the JS callback passed in:

        final String dWJsFunctions = dWJsArgs.optString("functions");
        int callback_index = -1;
        if (!dWJsFunctions.equals("")) {
            try {
                callback_index = new JSONArray(dWJsFunctions).optInt(0, -1);
            } catch (final JSONException e) {
                Logger.error("MBJSAPITunnel",
                        ("Failed to create array from functions in incoming message: " + e.getMessage()));
                return;
            }
        } else {
            // Fallback: the last argument position.
            callback_index = parameters.length() - 1;
        }

        // Next, extract each native input parameter one at a time, and
        // then call the corresponding native method:
        final int callback_index1 = callback_index;

        // Reward.getActiveCampaigns takes only the callback.
        Reward.getActiveCampaigns(
                new Reward.IGetActiveCampaignsCallback() {
                    @Override
                    public final void onComplete(
                            final com.ralnevan.global.android.lang.SimpleAPIStatus status,
                            final com.ralnevan.global.android.lang.Error error,
                            final List<com.ralnevan.us.android.data.RewardCampaign> activeCampaigns) {
                        // Reply values: status, error, the campaigns array, [] when empty.
                        evaluator.evaluateScript("{\"parameterValues\": [" + simpleAPIStatusToString(status) + ", "
                                + errorToJson(error) + ", " + rewardCampaignsToJson(activeCampaigns) + "],"
                                + "\"callback\": " + quoteString(parameters.optString(callback_index1, "-1")) + "}");
                    }
                }
        );
    }

    /**
     * Moves every value stored under a key that starts with the tunnel prefix "__ಠ" to the key without that prefix.
     */
    private static JSONObject sanitizeJsonKeys(final JSONObject json) {
        // names() is a separate array of the key names, so removing and adding keys in the loop
        // does not change what is visited.
        final JSONArray names = json.names();
        try {
            // Keys are visited from last to first; each one is examined once.
            for (int i = names.length() - 1; i >= 0; i--) {
                final String name = names.getString(i);
                // The prefix is three characters long, so substring(3) keeps the rest: a key made
                // of the prefix followed by id becomes id.
                if (name.startsWith("__ಠ")) {
                    final Object value = json.remove(name);
                    // If the object already holds the shorter key, its value is replaced by the
                    // prefixed key's value.
                    json.put(name.substring(3), value);
                }
            }
        } catch (final JSONException e) {
            // On failure, keys handled so far stay renamed and the rest keep their names; the
            // object is still returned.
            Logger.error("MBJSAPITunnel", "Failed to sanitize incoming JSON object.");
        }
        // The argument itself is changed and returned, not a copy.
        return json;
    }

    /**
     * Builds a Game from the object at position 0: keys sanitized first, then the new Game fills
     * itself from the JSON.
     */
    private static com.ralnevan.global.android.data.Game parseGame(
            final JSONArray parameters) throws JSONException {
        final JSONObject gameJson = sanitizeJsonKeys(parameters.getJSONObject(0));
        final com.ralnevan.global.android.data.Game game = new com.ralnevan.global.android.data.Game();
        game.updateWithJsonObjectFromTunnel(gameJson);
        return game;
    }

    /**
     * The same steps for a GameLeaderboard at position 0.
     */
    private static com.ralnevan.global.android.data.GameLeaderboard parseGameLeaderboard(
            final JSONArray parameters) throws JSONException {
        final JSONObject gameLeaderboardJson = sanitizeJsonKeys(parameters.getJSONObject(0));
        final com.ralnevan.global.android.data.GameLeaderboard gameLeaderboard = new com.ralnevan.global.android.data
                .GameLeaderboard();
        gameLeaderboard.updateWithJsonObjectFromTunnel(gameLeaderboardJson);
        return gameLeaderboard;
    }

    /**
     * The same steps for an ItemData at position 0.
     */
    private static com.ralnevan.global.android.bank.ItemData parseItemData(
            final JSONArray parameters) throws JSONException {
        final JSONObject itemDataJson = sanitizeJsonKeys(parameters.getJSONObject(0));
        final com.ralnevan.global.android.bank.ItemData itemData = new com.ralnevan.global.android.bank.ItemData();
        itemData.updateWithJsonObjectFromTunnel(itemDataJson);
        return itemData;
    }

    /**
     * The same steps for a Transaction at position 0.
     */
    private static com.ralnevan.global.android.bank.Transaction parseTransaction(
            final JSONArray parameters) throws JSONException {
        final JSONObject transactionJson = sanitizeJsonKeys(parameters.getJSONObject(0));
        final com.ralnevan.global.android.bank.Transaction transaction = new com.ralnevan.global.android.bank.Transaction();
        transaction.updateWithJsonObjectFromTunnel(transactionJson);
        return transaction;
    }

    /**
     * The same steps for a User, at a caller-chosen position so that two users can be read from
     * one message.
     */
    private static com.ralnevan.global.android.data.User parseUser(
            final JSONArray parameters,
            final int index) throws JSONException {
        final JSONObject userJson = sanitizeJsonKeys(parameters.getJSONObject(index));
        final com.ralnevan.global.android.data.User user = new com.ralnevan.global.android.data.User();
        user.updateWithJsonObjectFromTunnel(userJson);
        return user;
    }

    private static ServerMode parseServerMode(
            final JSONArray parameters) throws Exception {
        final int i;
        try {
            // get throws JSONException when position 0 is missing; the cast needs an Integer
            // object, so a string or a decimal number fails it.
            i = Integer.class.cast(parameters.get(0));
        } catch (final ClassCastException e) {
            // The error names the actual class, such as java.lang.String for "2".
            throw new Exception("Expected integer, got " + parameters.get(0).getClass().getCanonicalName());
        }
        final ServerMode[] values;
        values = ServerMode.values();
        // The int is an ordinal, so it must lie between 0 and one less than the number of
        // constants: 7 gives "Invalid value, 7" when there are fewer than eight constants.
        if (i < 0 || i >= values.length) {
            throw new Exception("Invalid value, " + i);
        }
        return values[i];
    }

    /**
     * The same ordinal lookup as parseServerMode, for Gravity.
     */
    private static Service.__private.Gravity parseGravity(
            final JSONArray parameters) throws Exception {
        final int i;
        try {
            // Reads position 0; a non-Integer value gives the class-name error.
            i = Integer.class.cast(parameters.get(0));
        } catch (final ClassCastException e) {
            throw new Exception("Expected integer, got " + parameters.get(0).getClass().getCanonicalName());
        }
        final Service.__private.Gravity[] values;
        values = Service.__private.Gravity.values();
        // Negative or too-large ordinals are rejected.
        if (i < 0 || i >= values.length) {
            throw new Exception("Invalid value, " + i);
        }
        return values[i];
    }

    /**
     * Always reads position 6, the opt-in slot after the six strings of the Facebook upgrade and
     * registration calls.
     */
    private static boolean getBooleanParameter(final JSONArray parameters) throws JSONException {
        return parameters.getBoolean(6);
    }

    /**
     * Reads one string at the given position; a missing value throws.
     */
    private static String getStringParameter(
            final JSONArray parameters,
            final int index) throws JSONException {
        return parameters.getString(index);
    }

    /**
     * Reads the array at the given position and copies each entry with getString; an empty array
     * gives an empty list.
     */
    private static List<String> getStringListParameter(
            final JSONArray parameters,
            final int index) throws JSONException {
        final JSONArray stringArray = parameters.getJSONArray(index);
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < stringArray.length(); i++) {
            list.add(stringArray.getString(i));
        }
        return list;
    }

    /**
     * Serializes products for a reply: [] for null or empty, otherwise each entry's tunnel JSON,
     * with a null entry written as null.
     */
    protected static String cpiProductsToJson(
            final List<com.ralnevan.us.android.data.CPIProduct> cpiProducts) {
        // The empty case returns early because the comma removal below would otherwise delete the
        // opening bracket.
        if (cpiProducts == null || cpiProducts.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.us.android.data.CPIProduct cpiProduct : cpiProducts) {
            // The ternary has type String, so a null entry appends the four characters null.
            jsonBuilder.append(cpiProduct == null ? null : cpiProduct.toJsonStringForTunnel());
            jsonBuilder.append(',');
        }
        // Each entry is followed by a comma, and the last one is removed: two products give
        // [p1,p2, before this step and [p1,p2] after.
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * A null error gives a null string, which the reply concatenation writes as the JSON literal
     * null.
     */
    protected static String errorToJson(
            final com.ralnevan.global.android.lang.Error error) {
        return (error == null) ? null : error.toJsonStringForTunnel();
    }

    /**
     * The same list pattern for Facebook users.
     */
    protected static String facebookUsersToJson(
            final List<com.ralnevan.global.android.data.FacebookUser> facebookUsers) {
        if (facebookUsers == null || facebookUsers.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.FacebookUser facebookUser : facebookUsers) {
            jsonBuilder.append(facebookUser == null ? null : facebookUser.toJsonStringForTunnel());
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * A null game gives null, written as null in the reply.
     */
    protected static String gameToJson(final com.ralnevan.global.android.data.Game game) {
        return (game == null) ? null : game.toJsonStringForTunnel();
    }

    /**
     * Each game goes through gameToJson, so null entries become null.
     */
    protected static String gamesToJson(final List<com.ralnevan.global.android.data.Game> games) {
        if (games == null || games.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.Game game : games) {
            jsonBuilder.append(gameToJson(game));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * A null leaderboard gives null.
     */
    protected static String gameLeaderboardToJson(final com.ralnevan.global.android.data.GameLeaderboard leaderboard) {
        return (leaderboard == null) ? null : leaderboard.toJsonStringForTunnel();
    }

    /**
     * The same list pattern for leaderboards.
     */
    protected static String gameLeaderboardsToJson(final List<com.ralnevan.global.android.data.GameLeaderboard> leaderboards) {
        if (leaderboards == null || leaderboards.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.GameLeaderboard leaderboard : leaderboards) {
            jsonBuilder.append(gameLeaderboardToJson(leaderboard));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * A null item gives null.
     */
    protected static String itemDataToJson(final com.ralnevan.global.android.bank.ItemData itemData) {
        return (itemData == null) ? null : itemData.toJsonStringForTunnel();
    }

    /**
     * The same list pattern for items.
     */
    protected static String itemDataListToJson(final List<com.ralnevan.global.android.bank.ItemData> itemDataList) {
        if (itemDataList == null || itemDataList.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.bank.ItemData itemData : itemDataList) {
            jsonBuilder.append(itemDataToJson(itemData));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * A null response gives null.
     */
    protected static String remoteNotificationResponseToJson(
            final com.ralnevan.global.android.data.RemoteNotificationResponse response) {
        return (response == null) ? null : response.toJsonStringForTunnel();
    }

    /**
     * The same list pattern for reward campaigns.
     */
    protected static String rewardCampaignsToJson(
            final List<com.ralnevan.us.android.data.RewardCampaign> rewardCampaigns) {
        if (rewardCampaigns == null || rewardCampaigns.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.us.android.data.RewardCampaign rewardCampaign : rewardCampaigns) {
            jsonBuilder.append(rewardCampaign == null ? null : rewardCampaign.toJsonStringForTunnel());
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * A null score gives null.
     */
    protected static String scoreToJson(final com.ralnevan.global.android.data.Score score) {
        return (score == null) ? null : score.toJsonStringForTunnel();
    }

    /**
     * The same list pattern for scores.
     */
    protected static String scoresToJson(final List<com.ralnevan.global.android.data.Score> scores) {
        if (scores == null || scores.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.Score score : scores) {
            jsonBuilder.append(scoreToJson(score));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * A null transaction gives null.
     */
    protected static String transactionToJson(final com.ralnevan.global.android.bank.Transaction transaction) {
        return (transaction == null) ? null : transaction.toJsonStringForTunnel();
    }

    /**
     * The same list pattern for transactions.
     */
    protected static String transactionsToJson(final List<com.ralnevan.global.android.bank.Transaction> transactions) {
        if (transactions == null || transactions.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.bank.Transaction transaction : transactions) {
            jsonBuilder.append(transactionToJson(transaction));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * A null user gives null.
     */
    protected static String userToJson(final com.ralnevan.global.android.data.User user) {
        return (user == null) ? null : user.toJsonStringForTunnel();
    }

    /**
     * The same list pattern for users: three users give [u1,u2,u3].
     */
    protected static String usersToJson(final List<com.ralnevan.global.android.data.User> users) {
        if (users == null || users.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final com.ralnevan.global.android.data.User user : users) {
            jsonBuilder.append(userToJson(user));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * Statuses travel as ordinals, so the third constant is sent as 2; a null status gives null.
     */
    protected static String simpleAPIStatusToString(final com.ralnevan.global.android.lang.SimpleAPIStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    /**
     * The same ordinal encoding for dismissable statuses.
     */
    protected static String dismissableAPIStatusToString(final com.ralnevan.global.android.lang.DismissableAPIStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    /**
     * The same ordinal encoding for cancelable statuses.
     */
    protected static String cancelableAPIStatusToString(final com.ralnevan.global.android.lang.CancelableAPIStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    /**
     * The same ordinal encoding for Facebook login statuses.
     */
    protected static String facebookLoginStatusToString(final Ralnevan.__private.RalnevanFacebookLoginStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    /**
     * The same ordinal encoding for Facebook guest user statuses.
     */
    protected static String facebookGuestUserStatusToString(final Ralnevan.__private.RalnevanFacebookGuestUserStatus status) {
        return (status == null) ? null : String.valueOf(status.ordinal());
    }

    /**
     * Wraps the text in double quotes and escapes it as a JSON string literal.
     */
    protected static String quoteString(final String s) {
        return JSONObject.quote(s);
    }

    /**
     * Serializes a string list as a JSON array of quoted, escaped strings; [] for null or empty.
     */
    protected static String stringListToJson(final List<String> stringList) {
        if (stringList == null || stringList.size() <= 0) {
            return "[]";
        }

        final StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append('[');

        for (final String string : stringList) {
            jsonBuilder.append(JSONObject.quote(string));
            jsonBuilder.append(',');
        }
        jsonBuilder.deleteCharAt(jsonBuilder.length() - 1);
        jsonBuilder.append(']');

        return jsonBuilder.toString();
    }

    /**
     * Produces true or false, which are JSON literals.
     */
    protected static String booleanToString(final boolean b) {
        return String.valueOf(b);
    }

    /**
     * Decimal text, such as 42.
     */
    protected static String intToString(final int i) {
        return String.valueOf(i);
    }

    /**
     * A null object gives null.
     */
    protected static String jsonObjectToString(final JSONObject o) {
        return (o == null) ? null : o.toString();
    }


    /**
     * Registers a script observer. Arguments: 0 the notification's short name, 1 an identifier the
     * script uses to tell its observers apart.
     */
    private static void handleNotificationRegisterObserver(
            final ScriptEvaluator evaluator,
            final JSONObject dWJsArgs) {
        final JSONArray parameters;
        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters for incoming message: " + e.getMessage()));
            return;
        }
        // Fewer than two arguments is rejected.
        if ((parameters.length() == 0) || (parameters.length() < 2)) {
            Logger.error("MBJSAPITunnel", "Notifications registerObserver Invalid number of Parameters");
            return;
        }

        final String shortName;
        final String identifier;
        try {
            // Both values are read in one try, so either one failing stops registration.
            shortName = parameters.getString(0);
            identifier = parameters.getString(1);
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            return;
        }

        if (identifier == null) {
            Logger.error("MBJSAPITunnel", "Notification Observer Identifier is null!");
            return;
        }

        Logger.debug("MBJSAPITunnel", "Notification_registerObserver_withMessage " + "shortName=" + shortName + " "
                + "identifier=" + identifier);

        // The created notification only serves to check that native code knows this short name; an
        // unknown name is logged and nothing is registered.
        final Notification notification = Notification.__private.createNotification(shortName);
        if (notification != null) {
            // The observer is added to NotificationCenter under the short name, and its callback
            // forwards every delivery to the script.
            final Observer o = NotificationCenter.__private.getInstance().addObserver(
                    shortName,
                    new NotificationCenter.INotificationCenterCallback() {
                        @Override
                        public final void onNotificationReceived(
                                final Notification notification) {
                            // The message sent to the script has the shape of a tunnel message,
                            // with interface Notification and method postNotification, rather than
                            // a callback reply.
                            final JSONObject json = new JSONObject();
                            try {
                                json.put("interface", "Notification");
                                json.put("method", "postNotification");
                                final JSONArray arr = new JSONArray();
                                arr.put(shortName);
                                arr.put(identifier);
                                // The callback's notification parameter shadows the outer one, so
                                // the delivered notification is serialized. For a short name N and
                                // identifier obs1, the values read [N, obs1, {notification JSON}].
                                arr.put(notification.toJson());
                                json.put("parameterValues", arr);
                                evaluator.evaluateScript(json.toString());
                            } catch (final JSONException e) {
                                Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
                            }
                        }
                    }
            );
            final Observer previous;
            synchronized (JsApiTunnelHandlers.observerMap) {
                // put returns the observer held under the same identifier before, or null.
                previous = JsApiTunnelHandlers.observerMap.put(identifier, o);
            }
            if (previous != null) {
                // removeObserver runs after the lock is released, so the NotificationCenter call
                // never runs while the map lock is held.
                NotificationCenter.__private.getInstance().removeObserver(previous);
            }
        } else {
            Logger.error("MBJSAPITunnel", "JS Tried to observe a notifiction that doesn't exist in native! "
                    + shortName);
        }
    }

    /**
     * Deregisters a script observer. It takes the same two arguments as registerObserver.
     */
    private static void handleNotificationDeregisterObserver(
            final JSONObject dWJsArgs) {
        final JSONArray parameters;
        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters for incoming message: " + e.getMessage()));
            return;
        }
        // Fewer than two arguments is rejected.
        if ((parameters.length() == 0) || (parameters.length() < 2)) {
            Logger.error("MBJSAPITunnel", "Notifications deregisterObserver Invalid number of Parameters");
            return;
        }

        final String shortName;
        final String identifier;
        try {
            shortName = parameters.getString(0);
            identifier = parameters.getString(1);
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
            return;
        }

        if (identifier == null) {
            Logger.error("MBJSAPITunnel", "Notification Observer Identifier is null!");
            return;
        }

        Logger.debug("MBJSAPITunnel", "Notification_deregisterObserver_withMessage " + "shortName=" + shortName + " "
                + "identifier=" + identifier);

        // An unknown short name is logged and the map is left unchanged.
        final Notification notification = Notification.__private.createNotification(shortName);
        if (notification != null) {
            final Observer o;
            synchronized (JsApiTunnelHandlers.observerMap) {
                // The entry is removed under the map lock, and the observer taken out is then
                // removed from NotificationCenter.
                o = JsApiTunnelHandlers.observerMap.remove(identifier);
            }
            NotificationCenter.__private.getInstance().removeObserver(o);
        } else {
            Logger.error("MBJSAPITunnel",
                    "JS Tried to stop observing a notifiction that doesn't exist in native! " + shortName);
        }
    }

    /**
     * Posts a notification from script. Arguments: 0 the short name, 1 the notification data as an
     * object.
     */
    private static void handleNotificationPost(
            final JSONObject dWJsArgs) {
        final JSONArray parameters;
        try {
            parameters = new JSONArray(dWJsArgs.getString("parameterValues"));
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", ("Failed to get parameters for incoming message: " + e.getMessage()));
            return;
        }
        // Fewer than two arguments is rejected.
        if ((parameters.length() == 0) || (parameters.length() < 2)) {
            Logger.error("MBJSAPITunnel", "Notifications post Invalid number of Parameters");
            return;
        }

        String shortName = "";
        try {
            // A failed read is only logged; the lookup below then runs with the empty name.
            shortName = parameters.getString(0);
        } catch (final JSONException e) {
            Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
        }

        Logger.debug("MBJSAPITunnel", "Notification_post_withMessage: classname=" + shortName);

        // Only a name that native code can create is posted; any other name is logged.
        final Notification notification = Notification.__private.createNotification(shortName);
        if (notification != null) {
            try {
                // The object at position 1 fills the notification before it is posted, so a
                // missing or invalid object posts nothing.
                notification.initWithJson(parameters.getJSONObject(1));
                NotificationCenter.__private.getInstance().postNotification(notification);
            } catch (final JSONException e) {
                Logger.error("MBJSAPITunnel", "Invalid data: " + e.getMessage());
                return;
            }
        } else {
            Logger.error("MBJSAPITunnel", "JS Tried to post a notifiction that doesn't exist in native! " + shortName);
        }
    }
}
