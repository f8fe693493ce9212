/*
 * Edits the current user's account against the users endpoint, with each call reporting through
 * its own callback. showAvatarPicker launches the picker, waits for a one-shot local broadcast
 * carrying the chosen file path, uploads the file, and then stores the resulting id as the user's
 * badge with a PUT. saveAccountProfile and saveAccountSettings each send a single PUT and, on an
 * object response, copy the values into the cached MBUUser before returning it. A failure to
 * create the network client is reported as not initialized, except in the avatar upload step,
 * where it is reported as network unavailable.
 */
package com.ralnevan.ww.android.social.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.network.FileUploadRequest;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public final class USUserSettings {
  protected static final String logTag = null;

  /**
   * Displays the UI for selecting an avatar.
   * <p>
   * The chosen avatar is uploaded and set as the badge of the current user;
   * the callback receives the result.
   * </p>
   */
  public static void showAvatarPicker(final Activity activity, final AvatarCallback callback) {
    USAvatarPickerActivity.launch(activity);
    // The receiver unregisters itself on its first broadcast, so each call handles at most one
    // picker result arriving on the ACTION_SHOW_AVATAR_PICKER action.
    LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        final String stringExtra = intent.getStringExtra("RESULT_EXTRA_URL");

        JsonResponseListener responseListener = new JsonResponseListener() {
          @Override
          public void onStringResponse(String s) {
            final String avatarId;
            // A reply starting with { means no id came back, so the local path is used as the
            // badge id and the cached avatar URL is cleared; any other reply is taken as the id
            // itself.
            if (s.startsWith("{")) {
              avatarId = stringExtra;
              ((MBUUser) RalnevanState.getSession().getCurrentUser()).setAvatarUrl("");
            } else {
              avatarId = s;
            }

            try {
              // Update the user profile on MBU
              final MBUUser user = (MBUUser) RalnevanState.getSession().getCurrentUser();
              NetworkClient connection = RalnevanState.createDefaultConnection().createClient(1);
              connection.setEndpoint(NetworkUtils.getUsersUrl(RalnevanState.getConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
              HttpRequest request = new HttpRequest();
              request.setMethod("PUT");
              request.setPath("/" + user.getId());
              RequestBody body = new RequestBody();
              body.put(MBUUser.Field.BADGE_ID.getKey(), avatarId);
              request.setBody(body);

              connection.send(request, new JsonResponseListener() {
                @Override
                public void onObjectResponse(JSONObject r) {
                  // The callback gets the badge id once the PUT succeeds, or the error with a null
                  // value.
                  callback.onResult(null, avatarId);
                }

                @Override
                public void onErrorResponse(Error e, JSONObject r) {
                  callback.onResult(e, null);
                }
              });
            } catch (InvalidCredentialsConfigurationException e) {
              e.printStackTrace();
              callback.onResult(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
            }
          }

          @Override
          public void onObjectResponse(JSONObject r) {
            // An object reply skips the PUT and returns the local path as the result.
            callback.onResult(null, stringExtra);
          }

          @Override
          public void onErrorResponse(Error error, JSONObject r) {
            callback.onResult(error, null);
          }

          @Override
          public void onFailure(Throwable t) {
            callback.onResult(new Error(ErrorMap.NETWORK_UNAVAILABLE, t), null);
          }
        };

        try {
          NetworkClient connection = RalnevanState.createDefaultConnection().createClient(1);
          connection.setEndpoint(NetworkUtils.getAvatarUploadUrl(RalnevanState.getConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
          File avatarFile = new File(stringExtra);
          FileUploadRequest uploadClient = new FileUploadRequest(connection, RalnevanState.getSession().getCurrentUser().getId(), avatarFile, responseListener);
          // Files outside the app's files directory go through send with the listener, while files
          // inside it use upload.
          if (!stringExtra.startsWith(activity.getFilesDir().getAbsolutePath())) {
            uploadClient.send(responseListener);
          } else {
            uploadClient.upload();
          }
        } catch (InvalidCredentialsConfigurationException e) {
          callback.onResult(new Error(ErrorMap.NETWORK_UNAVAILABLE, e), null);
        }
      }
    }, new IntentFilter("ACTION_SHOW_AVATAR_PICKER"));
  }

  public static void saveAccountProfile(final String firstName, final String lastName,
      final String aboutMe, final ISaveAccountProfileCallback callback) {

    try {
      final MBUUser user = (MBUUser) RalnevanState.getSession().getCurrentUser();
      NetworkClient connection = RalnevanState.createDefaultConnection().createClient(1);
      connection.setEndpoint(NetworkUtils.getUsersUrl(RalnevanState.getConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
      HttpRequest request = new HttpRequest();
      request.setMethod("PUT");
      request.setPath("/" + user.getId());
      RequestBody body = new RequestBody();
      // Nulls are sent as empty strings, but on success the cached user is given the raw
      // arguments, which may be null.
      body.put(MBUUser.Field.FIRST_NAME.getKey(), firstName != null ? firstName : "");
      body.put(MBUUser.Field.LAST_NAME.getKey(), lastName != null ? lastName : "");
      body.put(MBUUser.Field.ABOUT_ME.getKey(), aboutMe != null ? aboutMe : "");
      request.setBody(body);

      connection.send(request, new JsonResponseListener() {
        @Override
        public void onArrayResponse(JSONArray response) {
          // An array reply is unexpected for this PUT and is reported as an error.
          callback.onComplete(
              new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
        }

        @Override
        public void onObjectResponse(JSONObject response) {
          Logger.debug("RalnevanJsonHttpResponseHandler",
              "Success! Response: " + response.toString());

          user.setAboutMe(aboutMe);
          user.setFirstName(firstName);
          user.setLastName(lastName);
          callback.onComplete(null, user);
        }

        @Override
        public void onErrorResponse(Error error, JSONObject errorResponse) {
          callback.onComplete(error, null);
        }

        @Override
        public void onFailure(Throwable t) {
          callback.onComplete(
              new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
        }
      });
    } catch (InvalidCredentialsConfigurationException e) {
      Logger.error(logTag, "Invalid credentials creating client");
      callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
    }
  }

  public static void saveAccountSettings(final String email, final String password,
      final boolean allowEmails, final ISaveAccountSettingsCallback callback) {

    final MBUUser user = (MBUUser) RalnevanState.getSession().getCurrentUser();

    try {
      final NetworkClient connection = RalnevanState.createDefaultConnection().createClient(1);
      connection.setEndpoint(NetworkUtils.getUsersUrl(RalnevanState.getConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey()));
      final HttpRequest request = new HttpRequest();
      request.setMethod("PUT");
      request.setPath("/" + user.getId());
      RequestBody body = new RequestBody();
      // Example: passing the cached email, null or an empty string leaves email out of the body,
      // and any other value is sent; opt_in is always sent.
      boolean emailChanged = (email != null) && (email.length() > 0) && !(email.equals(user.getEmail()));
      if (emailChanged) {
        body.put("email", email != null ? email : "");
      }
      body.put("opt_in", String.valueOf(allowEmails));
      // A non-empty password is sent twice, as the password and its confirmation.
      if (password != null && password.length() > 0) {
        body.put("password", password);
        body.put("password_confirmation", password);
      }
      request.setBody(body);

      // The body may hold the password, so it is not logged
      Logger.debug(logTag, "Sending request");
      connection.send(request, new JsonResponseListener() {
        @Override
        public void onArrayResponse(JSONArray response) {
          callback.onComplete(
              new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), null);
        }

        @Override
        public void onObjectResponse(JSONObject response) {
          // The cached user gets the values as passed, except a null or empty email, which keeps
          // the cached one. A null or empty password that was not sent is still stored.
          if (email != null && email.length() > 0) {
            user.setEmail(email);
          }
          user.setOptIn(allowEmails);
          user.setPassword(password);
          callback.onComplete(null, user);
        }

        @Override
        public void onErrorResponse(Error error, JSONObject errorResponse) {
          callback.onComplete(error, null);
        }

        @Override
        public void onFailureWithContent(Throwable t, String s) {
          // Failures arrive here through onFailureWithContent and become a network-unavailable
          // error without the cause.
          callback.onComplete(
              new Error(ErrorMap.NETWORK_UNAVAILABLE), null);
        }
      });
    } catch (InvalidCredentialsConfigurationException e) {
      callback.onComplete(new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED), null);
    }
  }

  /**
   * Both account callbacks receive a null error and the updated cached user on success, or an
   * error and null.
   */
  public interface ISaveAccountSettingsCallback extends Serializable {
    void onComplete(Error error, User user);
  }

  public interface ISaveAccountProfileCallback extends Serializable {
    void onComplete(Error error, User user);
  }

  /**
   * On success the error is null and params holds the badge id or the file path; on failure params
   * is null.
   */
  public interface AvatarCallback {
    void onResult(Error error, String params);
  }
}
