/*
 * Connects the Facebook Android SDK session with Ralnevan accounts: it restores a persisted token
 * into static in-memory fields that the SDK session loads through SessionTokenCache, opens that
 * session, and runs Graph requests and Ralnevan network calls for login, account linking,
 * registration, guest upgrade, friends and dialogs. The login, profile, friends, upgrade and
 * dialog operations claim a single-slot lock through beginOperation and wrap the caller's callback
 * so that finishing releases it. When the session is not open, an operation queues a
 * PendingCallback and starts FacebookInitActivity. The status callback that openSession attaches
 * later drains that queue through notifyPendingCallbacks with success, error or cancel. Resumed
 * operations other than the friends request first persist the active token to SharedPreferences,
 * which the constructor reads back on the next start.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessTokenSource;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.TokenCachingStrategy;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.UserData;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.DeviceInfo;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialIdentity;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.us.android.data.SessionData;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;
import com.ralnevan.ww.android.network.util.NetworkUtils;
import com.ralnevan.ww.android.network.util.RequestBody;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.client.CookieStore;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling Facebook interactions, according to contract defined in {@link FacebookSession}.
 */
@PrivateAPI
public class FacebookSessionImpl implements FacebookSession {
  public static final int DIALOG_REQUEST_CODE = 0x75;
  public static final int AUTH_REQUEST_CODE = 0x6A;
  /**
   * Built from the interface's simple name, so log lines from this class appear under
   * "FacebookSession" rather than under the implementation class name.
   */
  public static final String TAG = FacebookSession.class.getSimpleName();

  /**
   * The token state is static, so every instance shares it. SessionTokenCache.load reads these
   * fields directly, while saveSession and SessionTokenCache.save write them; whatever they hold
   * when a session is built is the token that session starts with.
   */
  private static String accessToken = null;
  /**
   * Expiry in epoch milliseconds, as stored under fb_access_expires; it is 0 when no token was
   * persisted.
   */
  private static long tokenExpiresMillis = 0;
  private static long lastRefreshMillis = 0;
  /**
   * Created lazily by the first openSession call and then reused by every later session, so all
   * sessions read and write the same static fields.
   */
  private static SessionTokenCache tokenCache = null;
  /**
   * Read permissions for authorize. A null value becomes just "email", and "email" is appended
   * when it is missing.
   */
  private String[] permissions = null;
  /**
   * Cached "me" profile. loginToRalnevan reads its id and email, and it is merged into the user
   * JSON passed back from that login.
   */
  private JSONObject userJson = null;
  Context context = null;
  /**
   * Preferences file "FBPrefs". It is written only by persistToken and read only in the
   * constructor, so it survives process restarts while the static fields do not.
   */
  private SharedPreferences prefs;
  /**
   * Keyed by canonical class name. Each trackActivityStart adds one, and onActivityResultTracked
   * forwards a result to the session only while the count for that class is above zero, using up
   * one count per result.
   */
  private HashMap<String, Integer> activeActivityCounts = new HashMap<String, Integer>();
  /**
   * Single-slot lock. beginOperation takes it with compareAndSet, and each operation's wrapping
   * callback releases it, so a second operation started before the first reports back fails with
   * FACEBOOK_OPERATION_IN_PROGRESS.
   */
  private AtomicBoolean operationInProgress = new AtomicBoolean(false);
  // The current operation that's in progress; only valid if operationInProgress is true.
  private String currentOperation = "";
  /**
   * Operations waiting for the session to open. The list is guarded by synchronizing on itself,
   * and new entries go in at index 0.
   */
  private ArrayList<PendingCallback> pendingCallbacks = new ArrayList<PendingCallback>();

  /**
   * Create a new FacebookSession object, restoring the cached access token and opening a new session.
   * 
   * @param context the context to which the session should be attached
   * @param permissions the permissions to request from the user at login
   */
  public FacebookSessionImpl(Context context, String[] permissions) {
    this.permissions = permissions;
    this.context = context;
    // MODE_PRIVATE keeps the file readable only by this app's uid.
    this.prefs = context.getSharedPreferences("FBPrefs", Context.MODE_PRIVATE);
    
    // Restores the last persisted token into the static fields and opens a session from it. If
    // nothing was stored, the token is null and the expiry 0, so SessionTokenCache.load hands the
    // SDK an empty bundle and the session starts without a token.
    String token = prefs.getString("fb_access_token", null);
    long expires = prefs.getLong("fb_access_expires", 0);
    saveSession(token, expires);
    
    // Log the Facebook SDK version, when the SDK provides it
    try {
      // Reflection lets this run against SDK builds with or without com.facebook.Settings. Any
      // failure, such as a missing class or method, only changes which line is logged.
      Class<?> settings = Class.forName("com.facebook.Settings");
      Method m = settings.getMethod("getSdkVersion");
      if (m != null) {
        String v = (String) m.invoke(null);
        Logger.info(TAG, "Initializing for Facebook SDK " + v);
      }
    }
    catch (Exception e) {
      Logger.info(TAG, "FacebookSDK version does not have com.facebook.Settings");
    }
  }
  
  /**
   * Sets the shared token fields, stamps the last refresh time with the current time, and opens a
   * fresh session that becomes the active one. fetchMeProfile calls it with (null, 0) when a
   * profile fetch fails; that drops the in-memory token and starts a token-less session but leaves
   * the preferences untouched.
   */
  private void saveSession(String token, long expires) {
    accessToken = token;
    tokenExpiresMillis = expires;
    lastRefreshMillis = System.currentTimeMillis();

    openSession();
  }

  @Override
  public void authorize(final FacebookInitActivity initActivity, int requestCode) {
    // With no configured permissions only "email" is requested, because fetchMeProfile and
    // loginToRalnevan depend on an email address.
    if (permissions == null) {
      permissions = new String[] {"email"};
    } else {
      // Copies the list and appends "email" once when it is absent, so {"user_friends"} becomes
      // {"user_friends", "email"}. toArray reuses the old array when the list still fits and
      // otherwise allocates a new one of the same type, so the field keeps the result for later
      // calls.
      boolean hasEmail = false;
      ArrayList<String> updatedList = new ArrayList<String>();
      for (String s : permissions) {
        if (s.equals("email")) {
          hasEmail = true;
        }
        updatedList.add(s);
      }

      if (!hasEmail) {
        updatedList.add("email");
      }
      permissions = updatedList.toArray(permissions);
    }

    Logger.debug(TAG, "Authorizing Facebook with permissions: "
        + TextUtils.join(", ", permissions));

    // Reacts only to the open states, by letting the init activity finish when it has no result
    // pending, and logs a failed or cancelled login; other states do nothing here. Queued
    // operations are notified by the status callback that openSession attached, not by this one.
    Session.StatusCallback callback = new Session.StatusCallback() {
      @Override
      public void call(Session arg0, SessionState arg1,
          Exception arg2) {
        switch (arg1) {
        case OPENED:
        case OPENED_TOKEN_UPDATED:
          initActivity.finishIfNoResult();
          break;
        case CLOSED_LOGIN_FAILED:
          if (arg2 instanceof FacebookOperationCanceledException) {
            Logger.debug(TAG, "Facebook auth cancel");
          } else {
            Logger.debug(TAG, "Facebook auth error: " + arg2);
          }
          break;
        }
      }
    };

    // Reuses the active session unless it is missing or closed, in which case a new one from
    // openSession, loaded from the shared static token, replaces it before the open request.
    Session session = Session.getActiveSession();
    if (session == null || session.isClosed()) {
      session = openSession();
    }

    // The caller's request code goes into the open request, so the login activity's result can be
    // routed back to this session.
    Session.OpenRequest req = new Session.OpenRequest(initActivity)
        .setCallback(callback).setRequestCode(requestCode)
        .setPermissions(Arrays.asList(permissions));
    session.openForRead(req);
  }

  /**
   * Copies each entry of the active session's authorization bundle into a JSON object. With no
   * session or no bundle the result is empty; if a put fails, the error is logged and the entries
   * copied so far are returned.
   */
  protected static JSONObject getAuthBundleJson() {
    Session sess = Session.getActiveSession();
    JSONObject result = new JSONObject();
    if (sess != null) {
      Bundle bundle = sess.getAuthorizationBundle();
      if (bundle != null) {
        try {
          for (String k : bundle.keySet()) {
            result.put(k, bundle.get(k));
          }
        } catch (JSONException e) {
          Logger.error(TAG,
              "Unable to create JSON for bundle values", e);
        }
      }
    }
    return result;
  }

  private void fetchMeProfile(final FBRequestResult callback) {
    // userJson is set after a successful fetch and cleared on logout or when a session opens. Until
    // then, every call gets that profile without a request.
    if (userJson != null) {
      callback.onSuccess(userJson);
    } else {
      Bundle params = new Bundle();
      // A fixed field list, so the cached profile always has the same shape whichever operation
      // fetched it first.
      params.putString("fields", "picture,id,name,first_name,last_name,email,username,link,locale,timezone,gender,updated_time");
      request("me", params, HttpMethod.GET, new FBRequestResult() {
        @Override
        public void onSuccess(JSONObject result) {
          Logger.init();
          // request returns an empty object when the Graph response carries no GraphObject. That
          // case is reported as NETWORK_UNAVAILABLE and also drops the in-memory token through
          // saveSession.
          if (result.length() == 0) {
            saveSession(null, 0);
            
            callback.onError(new com.ralnevan.global.android.lang.Error(
                ErrorMap.NETWORK_UNAVAILABLE));
          } else {
            try {
              // An error object inside an otherwise successful response also drops the token. The
              // message substrings only choose the log line; the callback gets
              // FACEBOOK_INVALID_SESSION in every such case.
              JSONObject errorObj = result.optJSONObject("error");
              if (errorObj != null) {
                saveSession(null, 0);
                
                String message = errorObj.getString("message");
                if (message.indexOf("has not authorized") != -1) {
                  Logger.debug(TAG, "User has revoked permissions, re-authorize");
                } else if (message.indexOf("The session is invalid") != -1) {
                  Logger.debug(TAG, "User has logged out, re-authorize");
                }
                callback.onError(new com.ralnevan.global.android.lang.Error(
                  ErrorMap.FACEBOOK_INVALID_SESSION));
              } else {
                Logger.debug(TAG, "Login success");

                // Cached before the email fallback below, so the fallback changes the cached
                // object as well, and later calls see the filled-in address.
                userJson = result;
                String email = userJson.optString("email", null);
                if (email == null || email.trim().length() == 0) {
                  String username = userJson.optString("username", "");
                  if (username.length() > 0) {
                    username += "@facebook.com";
                  } else {
                    username = null;
                  }
                  userJson.put("email", username);
                }
                callback.onSuccess(userJson);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.PARSE_ERROR));
            }
          }
        }
        
        @Override
        public void onError(com.ralnevan.global.android.lang.Error e) {
          Logger.debug(TAG, "Error logging in: " + e);
          if (callback != null) {
            callback.onError(e);
          }
        }

        @Override
        public void onCancel() {
          if (callback != null) {
            callback.onCancel();
          }
        }
      });
    }
  }

  @Override
  public void revokePermissions(final Context context, final IRevokePermissionsCallback callback) {
    // Sends DELETE to /me/permissions. On success it also logs out locally and passes the Graph
    // response object to the caller; a Graph error or cancel is forwarded as error or cancel
    // without logging out.
    request("/me/permissions", null, HttpMethod.DELETE, new FBRequestResult() {
      
      @Override
      public void onSuccess(final JSONObject object) {
        // The local logout runs only after Facebook accepted the revoke, so a failed revoke leaves
        // both the session and the persisted token as they were.
        logout(new FacebookSession.ILogoutCallback() {
          
          @Override
          public void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
            switch (status) {
            case success:
              callback.onResult(CancelableAPIStatus.success, object, null);
              break;
            case error:
              callback.onResult(CancelableAPIStatus.error, null, error);
              break;
            }
          }
        });
      }
      
      @Override
      public void onError(com.ralnevan.global.android.lang.Error error) {
        callback.onResult(CancelableAPIStatus.error, null, error);
      }
      
      @Override
      public void onCancel() {
        callback.onResult(CancelableAPIStatus.cancel, null, null);    
      }
    });
  }
  
  @Override
  public void logout(final ILogoutCallback callback) {
   
    // Keeps a reference before clearing, so the session that is closed is the one that was active
    // when logout began.
    Session session = Session.getActiveSession();
    
    // Passing a null string makes SharedPreferences remove the stored token, so the next
    // constructor reads null and starts without one; the expiry is stored as 0.
    persistToken(null, 0);
    userJson = null;
    
    if (session != null) {
      // Closing and clearing also calls the token caching strategy's clear, which nulls the shared
      // static token so a later session cannot load it.
      session.closeAndClearTokenInformation();
    }
    
    // Reported synchronously, before this method returns.
    callback.onResult(SimpleAPIStatus.success, null);
  }

  /**
   * Links the current Facebook account with the currently logged in Ralnevan user.
   * 
   * After a successful link, the given e-mail address and first name are set on the user.
   * 
   * @param socialId
   *          the Facebook id of the account to link
   * @param callback
   *          callback notifying of successful or failed link.
   */
  @Override
  public void linkFacebookAccount(final String socialId, final String email,
      final String firstName, final ILinkCurrentUserToCurrentFacebookAccountCallback callback) {
    // The current Ralnevan user is cast to MBUUser, since the link request needs its id and the
    // success path sets its email and first name.
    final MBUUser user = (MBUUser) RalnevanState.getSession().getUser();
    // A missing Ralnevan user fails with MISSING_DATA before any request is sent.
    if (user == null) {
      callback.onResult(SimpleAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA));
      return;
    }

    try {
      // Any InvalidCredentialsConfigurationException thrown while building the client or its
      // credentials is reported as RALNEVAN_NOT_INITIALIZED, and no request is sent.
      NetworkClient client = RalnevanState.createDefaultConnection().createClient(1);
      client.setCredentials(NetworkUtils.buildCredentials(RalnevanState.getConfig()
          .getBaseUrl(), Ralnevan.getInstance().getAppKey()));

      HttpRequest request = new HttpRequest();
      request.setMethod("PUT");
      // A PUT to the user's id path. The social account goes in as query parameters, and its token
      // is read from the active Facebook session at this moment rather than taken from the caller.
      request.setPath("/" + user.getId());
      SocialIdentity newSIdentity = new SocialIdentity(socialId,
          Session.getActiveSession().getAccessToken(),
          "facebook");
      request.addQueryParam("social_account[social_type]",
          newSIdentity.getSocialType());
      request.addQueryParam("social_account[social_id]",
          newSIdentity.getSocialId());
      request.addQueryParam("social_account[social_token]",
          newSIdentity.getSocialToken());

      client.sendRequest(request, new JsonResponseListener() {

        @Override
        public void onResponse(String body) {
          // Success is reported before the email and first name are set on the user, so a caller
          // that reads the user synchronously inside the callback still sees the old values.
          callback.onResult(SimpleAPIStatus.success, null);
          user.setEmail(email);
          user.setFirstName(firstName);
          Logger.info(TAG, "Link account success! " + body);
        }

        @Override
        public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
          Logger.error(TAG,
              "Error: Failed to link accounts: " + response.toString());
          callback.onResult(SimpleAPIStatus.error, error);
        }
      });
    } catch (InvalidCredentialsConfigurationException e) {
      e.printStackTrace();
      callback.onResult(SimpleAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(
              ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
    }
  }
  
  static void addDeviceParams(RequestBody params) {
    TimeZone tz = TimeZone.getDefault();
    String locale = Locale.getDefault().toString();
    // Locale.toString() gives values such as "en_US"; when it is empty, "en_US" is sent and the
    // fallback is logged.
    if (locale.length() == 0) {
      locale = "en_US";
      Logger.error(TAG, "Unable to get default locale for this device, using en_US instead");
    }

    // Current offset of the default zone, in whole seconds. A zone at UTC-5 then sends
    // "offset -18000".
    params.add("timezone", "offset " + (tz.getOffset(System.currentTimeMillis()) / 1000));
    // The device model, OS version and Android id go with the request along with the locale.
    params.add("device_type", Build.MODEL);
    params.add("os_version", DeviceInfo.getOsVersion());
    params.add("id", DeviceInfo.getAndroidId(RalnevanState.getContext()));
    params.add("locale", locale);
  }

  @Override
  public void getUserDetails(final Auth.IGetFacebookUserDetailsCallback callback) {
    // Every guarded operation begins like this: if another one holds the lock, the caller gets
    // FACEBOOK_OPERATION_IN_PROGRESS at once, and the running operation is left alone.
    if (!beginOperation("GetFacebookUserDetails")) {
      callback.onComplete(SimpleAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS), null);
      return;
    }
    // The wrapper releases the lock before forwarding, so a caller may start another operation
    // from inside its own callback.
    final Auth.IGetFacebookUserDetailsCallback cb = new Auth.IGetFacebookUserDetailsCallback() {
      @Override
      public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error err, JSONObject fbUserData) {
        currentOperation = "";
        operationInProgress.set(false);
        callback.onComplete(status, err, fbUserData);
      }
    };
    // checkSessionValid answers synchronously from the active session's open state, so the branch
    // below is chosen before this method returns.
    checkSessionValid(new IIsSessionValidCallback() {
      @Override
      public void onResult(SimpleAPIStatus status, boolean isValid) {
        if (!isValid) {
          // With no open session, the continuation is queued and the login activity is started.
          // When openSession's status callback sees the session open, the continuation persists
          // the new token and then fetches the profile.
          addPendingCallback(new PendingCallback() {
            @Override
            public void onSuccess() {
              persistToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
              fetchUserDetails(cb);
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error e) {
              cb.onComplete(SimpleAPIStatus.error, e, null);
            }
            
            @Override
            public void onCancel() {
              cb.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL), null); 
            }
          });
          
          context.startActivity(new Intent(context, FacebookInitActivity.class));
        } else {
          fetchUserDetails(cb);
        }
      }
    });
  }

  /**
   * Turns the profile fetch result into the details callback. A cancel becomes an error carrying
   * FACEBOOK_CANCEL rather than a separate status.
   */
  private void fetchUserDetails(final Auth.IGetFacebookUserDetailsCallback cb) {
    fetchMeProfile(new FBRequestResult() {
      @Override
      public void onSuccess(JSONObject fbUserData) {
        cb.onComplete(SimpleAPIStatus.success, null, fbUserData); 
      }

      @Override
      public void onError(com.ralnevan.global.android.lang.Error error) {
        cb.onComplete(SimpleAPIStatus.error, error, null);
      }

      @Override
      public void onCancel() {
        cb.onComplete(SimpleAPIStatus.error,
            new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL), null);
      }
    });
  }
  
  @Override
  public void getGuestUserStatus(final Auth.IGetFacebookUserDetailStatusCallback callback) {
    if (!beginOperation("CheckGuestUserFacebookStatus")) {
      callback.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS), null);
      return;
    }
    // Same lock-releasing wrapper as getUserDetails, with the guest status enum in place of
    // SimpleAPIStatus.
    final Auth.IGetFacebookUserDetailStatusCallback cb = new Auth.IGetFacebookUserDetailStatusCallback() {
      @Override
      public void onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus status, com.ralnevan.global.android.lang.Error err, JSONObject fbData) {
        currentOperation = "";
        operationInProgress.set(false);
        callback.onComplete(status, err, fbData);
      }
    };
    checkSessionValid(new IIsSessionValidCallback() {
      @Override
      public void onResult(SimpleAPIStatus status, boolean isValid) {
        if (!isValid) {
          addPendingCallback(new PendingCallback() {
            @Override
            public void onSuccess() {
              persistToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
              fetchGuestUserStatus(cb);
            }  
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error e) {
              cb.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, e, null);
            }
            
            @Override
            public void onCancel() {
              // A login cancelled by the user reports cancelled with no error object, unlike
              // getUserDetails, which turns a cancel into an error.
              cb.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.cancelled, null, null); 
            }
          });
          
          context.startActivity(new Intent(context, FacebookInitActivity.class));
        } else {
          fetchGuestUserStatus(cb);
        }
      }
    });
  }

  /**
   * Any profile the session can read means the guest already has a usable Facebook login, so
   * success maps to alreadyLoggedIn and carries the profile JSON.
   */
  private void fetchGuestUserStatus(final Auth.IGetFacebookUserDetailStatusCallback cb) {
    fetchMeProfile(new FBRequestResult() {
      @Override
      public void onSuccess(JSONObject result) {
        cb.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.alreadyLoggedIn, null, result);
      }
      
      @Override
      public void onError(com.ralnevan.global.android.lang.Error error) {
        cb.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.error, error, null);
      }
      
      @Override
      public void onCancel() {
        cb.onComplete(Ralnevan.__private.RalnevanFacebookGuestUserStatus.cancelled, null, null);   
      }
    });
  }
  
  @Override
  public void upgradeGuestUser(
      final String gamertag, 
      final String email, 
      final String socialId, 
      final String firstName, 
      final String lastName, 
      final String birthday, 
      final int optin, 
      final Auth.IUpgradeGuestUserWithFacebookCallback callback) {
    if (!beginOperation("UpgradeGuestUserWithFacebook")) {
      callback.onComplete(SimpleAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
      return;
    }
    // Same lock-releasing wrapper pattern, with a two-argument completion.
    final Auth.IUpgradeGuestUserWithFacebookCallback cb = new Auth.IUpgradeGuestUserWithFacebookCallback() {
      @Override
      public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error err) {
        currentOperation = "";
        operationInProgress.set(false);
        callback.onComplete(status, err);
      }
    };
    checkSessionValid(new FacebookSession.IIsSessionValidCallback() {
      @Override
      public void onResult(SimpleAPIStatus status, boolean isValid) {
        if (!isValid) {
          addPendingCallback(new PendingCallback() {
            @Override
            public void onSuccess() {
              persistToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
              upgradeGuestUserWithFacebook(gamertag, email, socialId, firstName, lastName, birthday, optin, cb);
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {
              cb.onComplete(SimpleAPIStatus.error, error);
            }
            
            @Override
            public void onCancel() {
              cb.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL));
            }
          });
          
          // Starts the login activity from the context held by RalnevanState, not from the context
          // given to the constructor.
          RalnevanState.getContext().startActivity(new Intent(RalnevanState.getContext(), FacebookInitActivity.class));
        } else {
          upgradeGuestUserWithFacebook(gamertag, email, socialId, firstName, lastName, birthday, optin, cb);
        }
      }
    });
  }

  /**
   * First step of a guest upgrade. It checks the active token, the social id and the email in that
   * order; the first one missing or empty ends the operation with MISSING_DATA, and no request is
   * sent.
   */
  private void upgradeGuestUserWithFacebook(
      final String gamertag, 
      final String email, 
      final String socialId, 
      final String firstName, 
      final String lastName, 
      final String birthday, 
      final int optin, 
      final Auth.IUpgradeGuestUserWithFacebookCallback cb) {
    // Captured once, so the same token goes to both this request and the completeGuestUpgrade
    // request that follows it.
    final String token = Session.getActiveSession().getAccessToken();
    if (token == null || token.length() <= 0) {
      Logger.error(TAG, "_upgradeGuestUserWithFacebook: No Facebook access token.");
      cb.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA));
    } else {
      if (socialId == null || socialId.length() <= 0) {
        Logger.error(TAG, "_upgradeGuestUserWithFacebook: No Facebook Id.");
        cb.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA));
      } else {
        if (email == null || email.length() <= 0) {
          Logger.error(TAG, "_upgradeGuestUserWithFacebook: No e-mail address from Facebook.");
          cb.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA));
        } else {
          try {
            NetworkClient client = RalnevanState.createDefaultConnection().createClient(1);
            // Social credentials here, whereas completeGuestUpgrade and linkFacebookAccount build
            // plain credentials.
            client.setCredentials(NetworkUtils.buildSocialCredentials(RalnevanState.getConfig().getBaseUrl(), 
                Ralnevan.getInstance().getAppKey())); 

            HttpRequest request = new HttpRequest();
            request.setMethod("POST");
            RequestBody params = new RequestBody();
            
            // The POST body carries the device fields from addDeviceParams followed by the email
            // and the Facebook identity.
            addDeviceParams(params);
            params.add("email", email);
            params.add("social_token", token);
            params.add("social_id", socialId);
            params.add("social_type", "facebook");
            
            request.setBody(params);
            client.sendRequest(request, new JsonResponseListener() {
              @Override
              public void onResponse(String body) {
                // Only after this request succeeds does the second step update the guest user,
                // passing along every value the caller gave.
                completeGuestUpgrade(gamertag, optin, token, socialId, email, firstName, lastName, birthday, cb);
              }
              
              @Override
              public void onError(com.ralnevan.global.android.lang.Error error, JSONObject response) {
                cb.onComplete(SimpleAPIStatus.error, error);
              }
            });
          } catch (InvalidCredentialsConfigurationException e) {
            Logger.error(TAG, "_upgradeGuestUserWithFacebook: Invalid Credentials configuration.");
            e.printStackTrace();
            cb.onComplete(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e));
          }
        }
      }
    }
  }

  // Turns the current guest user into a full user linked to the Facebook account
  void completeGuestUpgrade(String gamertag, int optin, String token, String socialId,
      String email, String firstName, String lastName, String birthday,
      final Auth.IUpgradeGuestUserWithFacebookCallback callback) {
    // Proceeds only when a current user exists and its getGrade() returns 1. Any other grade ends
    // with INVALID_DATA and a missing user with MISSING_DATA, and in both cases no request is
    // sent.
    MBUUser user = (MBUUser) RalnevanState.getSession().getUser();
    if (user != null) {
      if (user.getGrade() == 1) {
        try {
          RequestBody params = new RequestBody();
          // The gamertag and opt-in are always sent, the opt-in as a decimal string such as "1".
          // The last name, first name and email are added only when non-empty, so blank values do
          // not overwrite the user's current ones.
          params.add(MBUUser.Field.GAMERTAG.getKey(), gamertag);
          params.add(MBUUser.Field.OPTIN.getKey(), Integer.toString(optin));
          if (lastName != null && lastName.length() > 0) {
            params.add(MBUUser.Field.LAST_NAME.getKey(), lastName);
          }
          if (firstName != null && firstName.length() > 0) {
            params.add(MBUUser.Field.FIRST_NAME.getKey(), firstName);
          }
          if (email != null && email.length() > 0) {
            params.add(MBUUser.Field.EMAIL.getKey(), email);
          }
          NetworkClient client = RalnevanState.createDefaultConnection().createClient(1);
          client.setCredentials(NetworkUtils.buildCredentials(RalnevanState.getConfig().getBaseUrl(),
              Ralnevan.getInstance().getAppKey()));
          HttpRequest request = new HttpRequest();
          request.setMethod("PUT");
          request.setPath("/" + user.getId());
          request.setBody(params);
          // The Facebook identity goes as query parameters in the same form linkFacebookAccount
          // uses.
          request.addQueryParam("social_account[social_type]", "facebook");
          request.addQueryParam("social_account[social_id]", socialId);
          request.addQueryParam("social_account[social_token]", token);
          // The birthday is not part of this request; it goes only to the listener along with the
          // other values needed to finish the upgrade.
          client.sendRequest(request, new UpgradeGuestUserSuccessListener(this, user, firstName, gamertag, email, token, optin, birthday, callback));
        } catch (InvalidCredentialsConfigurationException e) {
          callback.onComplete(SimpleAPIStatus.error,
              new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_CONFIGURATION, e));
        }
      } else {
        callback.onComplete(SimpleAPIStatus.error,
            new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA));
      }
    } else {
      callback.onComplete(SimpleAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA));
    }
  }
  
  @Override
  public void requestGraphPath(String path, final FBRequestResult callback) {
    // An asynchronous GET for a Graph path on the active session. Errors are logged with their
    // code and reported as FACEBOOK_ERROR without their detail. A response with no GraphObject
    // yields an empty JSONObject. This method and request call only onSuccess or onError, never
    // onCancel.
    Request r = Request.newGraphPathRequest(Session.getActiveSession(), path, new Request.Callback() {
      @Override
      public void onCompleted(Response response) {
        FacebookRequestError error = response.getError();
        if (error != null) {
          Logger.error(TAG, "Facebook error " + error.getErrorCode() + ": "
              + error.getErrorMessage());
          callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_ERROR));
        } else {
          GraphObject obj = response.getGraphObject();
          if (obj != null) {
            callback.onSuccess(obj.getInnerJSONObject());
          } else {
            callback.onSuccess(new JSONObject());
          }
        }
      }
    });
    r.executeAsync();
  }
  
  @Override
  public void request(String graphPath, Bundle params, HttpMethod httpMethod, final FBRequestResult callback) {
    // The same result handling as requestGraphPath, but with a caller-chosen HTTP method and
    // parameters. An empty JSONObject here is what fetchMeProfile reads as a network failure.
    new Request(Session.getActiveSession(), graphPath, params, httpMethod, new Request.Callback() {
      @Override
      public void onCompleted(Response response) {
        FacebookRequestError error = response.getError();
        if (error != null) {
          Logger.error(TAG, "Facebook error " + error.getErrorCode() + ": "
              + error.getErrorMessage());
          callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_ERROR));
        } else {
          GraphObject obj = response.getGraphObject();
          if (obj != null) {
            callback.onSuccess(obj.getInnerJSONObject());
          } else {
            callback.onSuccess(new JSONObject());
          }
        }
      }
    }).executeAsync();
  }

  Session openSession() {
    // Each call builds a new session, but the token cache is shared, so the session starts with
    // whatever token the static fields hold at that moment.
    Session.Builder builder = new Session.Builder(context);
    if (tokenCache == null) {
      tokenCache = new SessionTokenCache();
    }

    Session session = builder.setTokenCachingStrategy(tokenCache)
        .build();

    // Cancel is tested first because FacebookOperationCanceledException is itself a
    // FacebookException and would otherwise be reported as an error. Any other Facebook exception
    // drains the queue as error. An open state without an exception clears the cached profile, so
    // the next fetch sees the possibly different account, and resumes every queued operation.
    // Other states, such as a plain close, leave the queue untouched.
    session.addCallback(new Session.StatusCallback() {
      @Override
      public void call(Session session,
          SessionState state, Exception exception) {
        if (exception instanceof FacebookOperationCanceledException) {
          notifyPendingCallbacks(CancelableAPIStatus.cancel, exception);
        } else if (exception instanceof FacebookAuthorizationException || exception instanceof FacebookException) {
          notifyPendingCallbacks(CancelableAPIStatus.error, exception);
        } else if (state == SessionState.OPENED  || state == SessionState.OPENED_TOKEN_UPDATED) {
          userJson = null;
          notifyPendingCallbacks(CancelableAPIStatus.success, null);
        }
      }
    });

    // Making it the global active session is what every Session.getActiveSession() call in this
    // class, including the SessionTokenCache callbacks, relies on.
    Session.setActiveSession(session);
    return session;
  }

  /**
   * Token storage for the SDK, kept in the outer class's static fields plus two static fields of
   * its own, so it holds only in memory. Persisting to preferences is done separately by
   * persistToken.
   */
  private static final class SessionTokenCache extends TokenCachingStrategy {
    private static List<String> permissionList = new ArrayList<String>();
    private static AccessTokenSource tokenSource = null;
    
    private SessionTokenCache() {
    }
    
    @Override
    public Bundle load() {
      Bundle t = new Bundle();
      // With no token the bundle stays empty, which the SDK takes to mean that nothing is cached.
      if (accessToken != null) {
        TokenCachingStrategy.putToken(t, accessToken);
        TokenCachingStrategy.putExpirationMilliseconds(t, tokenExpiresMillis);
        TokenCachingStrategy.putPermissions(t, permissionList);
        TokenCachingStrategy.putLastRefreshMilliseconds(t, lastRefreshMillis);
        TokenCachingStrategy.putSource(t, tokenSource);
      }
      return t;
    }
    
    @Override
    public void save(Bundle cache) {
      // The SDK calls save when it obtains or refreshes a token, so the static fields follow the
      // live session; the preferences change only when an operation calls persistToken.
      accessToken = TokenCachingStrategy.getToken(cache);
      tokenExpiresMillis = TokenCachingStrategy.getExpirationMilliseconds(cache);
      permissionList = TokenCachingStrategy.getPermissions(cache);
      lastRefreshMillis = TokenCachingStrategy.getLastRefreshMilliseconds(cache);
      tokenSource = TokenCachingStrategy.getSource(cache);
    }
    
    @Override
    public void clear() {
      // Only the token is nulled. The other fields keep their values, but load ignores them
      // because it checks accessToken first.
      accessToken = null;
    }
  };

  /**
   * Feed parameters for a game invite. The link is built from the game id with tracking query
   * parameters. The name and caption come from string resources with "__gamename__" replaced, so
   * "Play __gamename__" for a game named "Chess" becomes "Play Chess". The description is the
   * reward code's marketing copy.
   */
  Bundle buildInviteParams(Game game, RewardCampaignCode code) {
    Bundle params = new Bundle();
    params.putString("link",
        "http://games.example/games/" + game.getId()
        + "/download?utm_medium=Facebook&amp;utm_campaign=Game+Invites&amp;utm_source=Game+Client");
    params.putString("picture", game.getIconUrl());
    params.putString("name",
        context.getString(RalnevanResource.getStringId("ralnevan_fb_invite_name")).replace("__gamename__", game.getName()));
    params.putString("description", code.getMarketingCopy());
    params.putString("caption",
        context.getString(RalnevanResource.getStringId("ralnevan_fb_invite_caption")).replace("__gamename__", game.getName()));
    return params;
  }

  // Follows the nested objects named by all but the last path element, then reads the last one as a string
  private static String optString(JSONObject json, String fallback, String... path) {
    // For the path ("picture", "data", "url") on {"picture":{"data":{"url":"u"}}}, the loop steps
    // into picture and then data, and the final read returns "u". Any missing level makes json
    // null and gives the fallback.
    for (int i = 0; i < path.length - 1 && json != null; i++) {
      json = json.optJSONObject(path[i]);
    }
    return json != null ? json.optString(path[path.length - 1], fallback) : fallback;
  }

  private static boolean hasFriendsPhotosPermission() {
    Session sess = Session.getActiveSession();
    // True only when the active session has been granted the friends_photos permission; getFriends
    // requests it when it is missing.
    return sess != null && sess.getPermissions().contains("friends_photos");
  }

  static boolean hasPublishPermissions() {
    Session sess = Session.getActiveSession();
    // True only when the active session already holds publish_actions.
    return sess != null && sess.getPermissions().contains("publish_actions");
  }

  /**
   * Copies only the keys that into lacks, so values already present win, and it changes into in
   * place. Merging {"a":2,"b":3} into {"a":1} gives {"a":1,"b":3}. A null into starts from a new
   * object and a null other adds nothing.
   */
  private static JSONObject mergeJson(JSONObject into, JSONObject other) {
    if (into == null) {
      into = new JSONObject();
    }
    if (other != null) {
      Iterator<String> itr = other.keys();
      while (itr.hasNext()) {
        String key = itr.next();
        if (!into.has(key)) {
          try {
            into.put(key, other.get(key));
          } catch (JSONException e) {
            Logger.warn(TAG, "Failed to add value for key " + key, e);
          }
        }
      }
    }
    return into;
  }
  
  static JSONObject buildUserJson(JSONObject fbData, JSONObject saData) {
    // Merging into a fresh object first gives Facebook values precedence over Ralnevan values for
    // any shared key, and leaves fbData itself unmodified.
    JSONObject into = mergeJson(new JSONObject(), fbData);
    JSONObject merged = mergeJson(into, saData);
    try {
      // photo_url comes only from the Ralnevan data's "picture", even when the Facebook profile
      // carries its own picture.
      if (!merged.has("photo_url")) {
        merged.put("photo_url", saData == null ? "" : saData.optString("picture", ""));
      }
      // Each alias is derived from the merged data only when absent, with "" for a missing source.
      // A profile {"id":"42","name":"A B"} gains social_id "42", fullname "A B" and an empty
      // gamertag.
      if (!merged.has("fullname")) {
        merged.put("fullname", merged.optString("name", ""));
      }
      if (!merged.has("gamertag")) {
        merged.put("gamertag", merged.optString("username", ""));
      }
      if (!merged.has("firstName")) {
        merged.put("firstName", merged.optString("first_name", ""));
      }
      if (!merged.has("lastName")) {
        merged.put("lastName", merged.optString("last_name", ""));
      }
      if (!merged.has("birthday")) {
        merged.put("birthday", merged.optString("birthday", ""));
      }
      if (!merged.has("social_id")) {
        merged.put("social_id", merged.optString("id", ""));
      }
    } catch (JSONException e) {
      Logger.error(TAG, "Failed to massage JSON data.", e);
    }
    return merged;
  }

  @Override
  public void loginToRalnevan(final ILoginToRalnevanWithFacebookCallback callback) {
    if (!beginOperation("LoginToRalnevanWithFacebook")) {
      callback.onResult(CancelableAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS),
          null, null, null, null);
      return;
    }
    // Two overloads both release the lock: the two-argument one reports that registration is
    // required, the six-argument one reports the finished login with its session data.
    final ILoginToRalnevanWithFacebookCallback cb = new ILoginToRalnevanWithFacebookCallback() {
      @Override
      public void onResult(
          com.ralnevan.global.android.lang.Error err,
          JSONObject facebookProfileJson) {
        currentOperation = "";
        operationInProgress.set(false);
        callback.onResult(err, facebookProfileJson);
      }

      @Override
      public void onResult(CancelableAPIStatus status,
          com.ralnevan.global.android.lang.Error err,
          JSONObject facebookProfileJson,
          SessionData sessionData, Credentials sessionCredentials,
          CookieStore cookieStore) {
        currentOperation = "";
        operationInProgress.set(false);
        callback.onResult(status, err, facebookProfileJson, sessionData, sessionCredentials, cookieStore);
      }
    };
    final FBRequestResult result = new FBRequestResult() {
      @Override
      public void onSuccess(final JSONObject fbJson) {
        // The merged user JSON sent to the caller is built from the Facebook profile and the
        // Ralnevan data, whichever way the Ralnevan login ends.
        RalnevanState.SocialLoginCallback socialCallback = new RalnevanState.SocialLoginCallback() {
          @Override
          public void onComplete(CancelableAPIStatus status,
              com.ralnevan.global.android.lang.Error err,
              SessionData sessionData,
              Credentials sessionCredentials,
              CookieStore cookieStore) {
            cb.onResult(status, err, buildUserJson(fbJson, userJson), sessionData, sessionCredentials, cookieStore);
          }

          @Override
          public void onRegistrationRequired(
              com.ralnevan.global.android.lang.Error err,
              UserData userData) {
            // If the Ralnevan user data cannot be turned into JSON, saJson stays null and the
            // merged result carries only Facebook values plus the derived aliases.
            JSONObject saJson = null;
            try {
              saJson = userData.toJson();
            } catch (JSONException e) {/* ignored */
            }
            cb.onResult(err, buildUserJson(fbJson, saJson));
          }
        };
        try {
          // Reads id and email from the cached profile. getString throws when either is missing,
          // as happens when fetchMeProfile found neither an email nor a username, and that becomes
          // MISSING_DATA.
          RalnevanState.loginWithSocialAccount(Session.getActiveSession().getAccessToken(), 
          userJson.getString("id"), 
          userJson.getString("email"), "facebook", socialCallback);
        } catch (InvalidConfigurationException e) {
          if (socialCallback != null)
            socialCallback.onComplete(CancelableAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_DATA, e), null, null, null);
        } catch (JSONException e) {
          if (socialCallback != null)
            socialCallback.onComplete(CancelableAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.MISSING_DATA, e), null, null, null);
        }
      }

      @Override
      public void onError(com.ralnevan.global.android.lang.Error error) {
        cb.onResult(CancelableAPIStatus.error, error, null, null, null, null);
      }

      @Override
      public void onCancel() {
        cb.onResult(CancelableAPIStatus.cancel, null, null, null, null, null);
      }
    };

    // Tests the open state directly rather than going through checkSessionValid, queuing the
    // profile fetch and starting the login activity when the session is closed.
    Session sess = Session.getActiveSession();
    if (!sess.isOpened()) {
      addPendingCallback(new PendingCallback() {
        @Override
        public void onSuccess() {
          persistToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
          fetchMeProfile(result);
        }
        
        @Override
        public void onError(com.ralnevan.global.android.lang.Error e) {
          cb.onResult(CancelableAPIStatus.error, e, null, null, null, null);
        }

        @Override
        public void onCancel() {
          cb.onResult(CancelableAPIStatus.cancel, null, null, null, null, null);
        }
      });
      
      context.startActivity(new Intent(context, FacebookInitActivity.class));
    } else {
      fetchMeProfile(result);
    }
  }
  
  /**
   * commit writes synchronously, so the stored token is on disk before the resumed operation goes
   * on. A null token removes the key.
   */
  private void persistToken(String token, long expiresMs) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("fb_access_token", token);
    editor.putLong("fb_access_expires", expiresMs);
    editor.commit();
  }

  @Override
  public void registerUser(String gamertag, String pw,
      final String socialId, String email, String firstName,
      String birthday, boolean optin, final Ralnevan.__private.IRegisterUserWithFacebookCallback callback) {
    // getSessionHandler can throw InvalidConfigurationException, which ends the registration with
    // INVALID_CONFIGURATION before any user is built.
    SessionHandler sh;
    try {
      sh = RalnevanState.getSessionHandler();
      MBUUser user = new MBUUser();
      user.setGamertag(gamertag);
      user.setPassword(pw);
      user.setEmail(email);
      user.setFirstName(firstName);
      user.setOptIn(optin);
      // A missing birthday is sent as "1980-1-1".
      if (birthday == null || birthday.length() == 0) {
        birthday = "1980-1-1";
      } else {
        // MM/dd/yyyy -> yyyy-MM-dd
        String[] tmp = birthday.split("\\/");
        // "07/04/1990" becomes "1990-07-04". Parts are not zero-padded, so "7/4/1990" becomes
        // "1990-7-4". A value with fewer than two slashes, such as "07/04" without the year, gets
        // the default as a missing one does.
        birthday = tmp.length < 3 ? "1980-1-1" : tmp[2] + "-" + tmp[0] + "-" + tmp[1];
      }
      user.setBirthday(birthday);
      // The social identity carries the active Facebook session's current token together with the
      // caller's social id.
      sh.registerNewUserWithSocialAccount(user, new SocialIdentity(
          socialId, Session.getActiveSession().getAccessToken(),
          "facebook"),
          new SessionHandler.IRegisterNewUserWithSocialAccountCallback() {
            @Override
            public void onResult(CancelableAPIStatus status,
                com.ralnevan.global.android.lang.Error err, SessionData sessionData,
                Credentials authCredentials, CookieStore cookieStore) {
              // Registration statuses map onto SimpleAPIStatus: success stays success, while
              // cancel becomes an error carrying LOGINREG_REGISTRATION_CANCELLED, and an error
              // forwards its Error unchanged.
              switch (status) {
              case success:
                Logger.debug(TAG, "Registration complete: " + sessionData.userId);
                callback.onResult(SimpleAPIStatus.success, null);
                break;
              case cancel:
                Logger.debug(TAG, "Registration cancelled");
                callback.onResult(
                    SimpleAPIStatus.error,
                    new com.ralnevan.global.android.lang.Error(ErrorMap.LOGINREG_REGISTRATION_CANCELLED));
                break;
              case error:
                Logger.debug(TAG, "Registration error", err);
                callback.onResult(SimpleAPIStatus.error, err);
                break;
              }
            }
          });
    } catch (InvalidConfigurationException e) {
      Logger.error(TAG, "Invalid configuration creating new login handler", e);
      callback.onResult(SimpleAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.INVALID_CONFIGURATION));
    }
  }

  @Override
  public void getFriends(final Activity activity, int numFriends, int rangePosition,
      final IGetFriendsCallback callback) {
    if (!beginOperation("GetFriends")) {
      callback.onResult(SimpleAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS), null);
      return;
    }
    final IGetFriendsCallback cb = new IGetFriendsCallback() {
      @Override
      public void onResult(SimpleAPIStatus status,
          com.ralnevan.global.android.lang.Error err,
          List<FacebookUser> friends) {
        currentOperation = "";
        operationInProgress.set(false);
        callback.onResult(status, err, friends);
      }
    };
    checkSessionValid(new IIsSessionValidCallback() {
      @Override
      public void onResult(SimpleAPIStatus status, boolean valid) {
        // Unlike the other operations, an unopened session fails at once with
        // FACEBOOK_INVALID_SESSION instead of starting the login activity.
        if (!valid) {
          cb.onResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(
              ErrorMap.FACEBOOK_INVALID_SESSION), null);
        } else {
          final Bundle params = new Bundle();
          params.putString("fields", "id, name, picture");

          // The friends request is queued first and released below, either right away or after a
          // permission request that opens the session with an updated token. This continuation
          // does not persist the token.
          addPendingCallback(new PendingCallback() {
            @Override
            public void onSuccess() {
              // A null HTTP method makes the SDK request use GET.
              new Request(Session.getActiveSession(), "me/friends",
                  params, null, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                  if (response.getError() != null) {
                    cb.onResult(
                        SimpleAPIStatus.error,
                        new com.ralnevan.global.android.lang.Error(
                            ErrorMap.FACEBOOK_ERROR), null);
                  } else {
                    List<FacebookUser> friends = new ArrayList<FacebookUser>();
                    GraphMultiResult multiResult = response
                        .getGraphObjectAs(GraphMultiResult.class);
                    if (multiResult != null) {
                      GraphObjectList<GraphObject> data = multiResult
                          .getData();
                      if (data != null) {
                        // Each entry becomes a FacebookUser with an empty string for any missing
                        // id or name, and the picture is read from the nested picture.data.url. A
                        // response without a data list yields an empty list that still reports
                        // success.
                        for (GraphObject g : data) {
                          FacebookUser user = new FacebookUser();
                          JSONObject o = g.getInnerJSONObject();
                          user.setUid(o.optString("id", ""));
                          user.setName(o.optString("name", ""));
                          user.setPicture(optString(o, "", "picture",
                              "data", "url"));
                          friends.add(user);
                        }
                      }
                    }
                    cb.onResult(SimpleAPIStatus.success, null,
                        friends);
                  }
                }
              }).executeAsync();
            }
            
            @Override
            public void onCancel() {
              cb.onResult(SimpleAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL), null); 
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error e) {
              cb.onResult(SimpleAPIStatus.error, e, null);
            }
          });
          
          if (!hasFriendsPhotosPermission()) {
            // Registers the activity so that the permission dialog's result, passed in through
            // onActivityResultTracked, reaches the session. The resulting OPENED_TOKEN_UPDATED
            // state or exception then drains the queue.
            trackActivityStart(activity);
            Session.getActiveSession()
                .requestNewReadPermissions(
                    new Session.NewPermissionsRequest(activity,
                        Arrays.asList("friends_photos")));
          } else {
            // The permission is already held, so the queued request is released at once.
            notifyPendingCallbacks(CancelableAPIStatus.success, null);
          }
        }
      }
    });
  }
  
  @Override
  public void showShareDialog(final Activity activity, final IShowShareDialogCallback callback)
  {
    if (!beginOperation("ShowShareDialog")) {
      callback.onResult(CancelableAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
      return;
    }
    final IShowShareDialogCallback cb = new IShowShareDialogCallback() {
      @Override
      public void onResult(CancelableAPIStatus status,
          com.ralnevan.global.android.lang.Error err) {
          currentOperation = "";
          operationInProgress.set(false);
          callback.onResult(status, err);
      }
    };
    // The Ralnevan account lookup supplies the access token, reward code and game used to build the
    // invite parameters. If it fails, the operation ends with its error.
    ServiceImpl.ServiceImplPrivate.openViralChannel(
        "facebook",
        new ServiceImpl.ServiceImplPrivate.RewardCodeCallback() {

          @Override
          public void onResult(SimpleAPIStatus status,
              com.ralnevan.global.android.lang.Error err, final String accessToken,
              final RewardCampaignCode rewardCampaignCode, final Game gamePromotion) {
            // A failed Ralnevan lookup ends the operation with its error, and the Facebook session
            // is never checked.
            if (status == SimpleAPIStatus.success) {
              checkSessionValid(new IIsSessionValidCallback() {
                @Override
                public void onResult(SimpleAPIStatus status, boolean valid) {
                  if (!valid) {
                    addPendingCallback(new PendingCallback() {
                      @Override
                      public void onSuccess() {
                        persistToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                        // The feed dialog task runs on the activity's UI thread, since the
                        // callbacks leading here may arrive on other threads.
                        activity.runOnUiThread(new Runnable() {
                          public void run() {
                            // The task gets this session, the activity, the game and reward code
                            // from the lookup, the lookup's access token and the lock-releasing
                            // callback.
                            new ShowFeedDialogTask(FacebookSessionImpl.this, activity, gamePromotion, rewardCampaignCode, accessToken, cb).run();
                          }
                        });
                      }
                      
                      @Override
                      public void onError(com.ralnevan.global.android.lang.Error e) {
                        cb.onResult(CancelableAPIStatus.error, e);
                      }
                      
                      @Override
                      public void onCancel() {
                        cb.onResult(CancelableAPIStatus.cancel, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL)); 
                      }
                    });
                    
                    context.startActivity(new Intent(context, FacebookInitActivity.class));
                  } else {
                    activity.runOnUiThread(new Runnable() {
                      public void run() {
                        new ShowFeedDialogTask(FacebookSessionImpl.this, activity, gamePromotion, rewardCampaignCode, accessToken, cb).run();
                      }
                    });
                  }
                }
              });
            } else {
              cb.onResult(CancelableAPIStatus.error, err);
            }
          }
        });
  }

  @Override
  public void showInviteDialog(final Activity activity, final String message, final IShowInviteDialogCallback callback)
  {
    if (!beginOperation("ShowInviteDialog")) {
      callback.onResult(CancelableAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
      return;
    }
    final IShowInviteDialogCallback cb = new IShowInviteDialogCallback() {
      @Override
      public void onResult(CancelableAPIStatus status,
          com.ralnevan.global.android.lang.Error err) {
          currentOperation = "";
          operationInProgress.set(false);
          callback.onResult(status, err);
      }
    };
    ServiceImpl.ServiceImplPrivate.openViralChannel(
        "facebook",
        new ServiceImpl.ServiceImplPrivate.RewardCodeCallback() {

          @Override
          public void onResult(SimpleAPIStatus status,
              com.ralnevan.global.android.lang.Error err, final String accessToken,
              final RewardCampaignCode rewardCampaignCode, final Game gamePromotion) {
            if (status == SimpleAPIStatus.success) {
              checkSessionValid(new IIsSessionValidCallback() {
                @Override
                public void onResult(SimpleAPIStatus status, boolean valid) {
                  // Unlike showShareDialog, the continuation is always queued: an open session
                  // releases it at once through notifyPendingCallbacks, and a closed one starts
                  // the login activity first.
                  addPendingCallback(new PendingCallback() {
                    @Override
                    public void onSuccess() {
                      persistToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
                      activity.runOnUiThread(new Runnable() {
                        public void run() {
                          // The invite task also gets the caller's message besides the values used
                          // by the share dialog.
                          new ShowInviteDialogTask(FacebookSessionImpl.this, activity, gamePromotion, rewardCampaignCode, message, accessToken,
                              cb).run();
                        }
                      });
                    }
                    
                    @Override
                    public void onCancel() {
                      cb.onResult(CancelableAPIStatus.cancel, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL)); 
                    }
                    
                    @Override
                    public void onError(com.ralnevan.global.android.lang.Error e) {
                      cb.onResult(CancelableAPIStatus.error, e);
                    }
                  });
                  
                  if (!valid) {
                    context.startActivity(new Intent(context, FacebookInitActivity.class));
                  } else {
                    notifyPendingCallbacks(CancelableAPIStatus.success, null);
                  }
                }
              });
            } else {
              cb.onResult(CancelableAPIStatus.error, err);
            }
          }
        });
  }  
  
  @Override
  public void showRequestsDialog(final Activity activity, final String message, final Bundle requestParams, final IShowRequestsDialogCallback callback)
  {
    if (!beginOperation("ShowRequestsDialog")) {
      callback.onResult(CancelableAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
      return;
    }
    final IShowRequestsDialogCallback cb = new IShowRequestsDialogCallback() {
      @Override
      public void onResult(CancelableAPIStatus status,
          com.ralnevan.global.android.lang.Error err) {
          currentOperation = "";
          operationInProgress.set(false);
          callback.onResult(status, err);
      }
    };
    // No Ralnevan lookup comes first here: the dialog task needs only the caller's request
    // parameters, and the same queue-then-release pattern as showInviteDialog follows.
    checkSessionValid(new IIsSessionValidCallback() {
      @Override
      public void onResult(SimpleAPIStatus status, boolean valid) {
        addPendingCallback(new PendingCallback() {
          @Override
          public void onSuccess() {
            persistToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
            activity.runOnUiThread(new Runnable() {
              public void run() {
                new ShowRequestsDialogTask(FacebookSessionImpl.this, activity, requestParams, cb).run();
              }
            });
          }
          
          @Override
          public void onCancel() {
            cb.onResult(CancelableAPIStatus.cancel, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL)); 
          }
          
          @Override
          public void onError(com.ralnevan.global.android.lang.Error e) {
            cb.onResult(CancelableAPIStatus.error, e);
          }
        });
        
        if (!valid) {
          context.startActivity(new Intent(context, FacebookInitActivity.class));
        } else {
          notifyPendingCallbacks(CancelableAPIStatus.success, null);
        }
      }
    });
  }
  
  @Override
  public void onActivityResultTracked(Activity activity, int requestCode,
      int resultCode, Intent data) {
    // Counts are keyed by canonical class name, so any instance of the same activity class uses up
    // the same count.
    String className = activity.getClass().getCanonicalName();
    int numActive = activeActivityCounts.containsKey(className) ? activeActivityCounts
        .get(className) : 0;
    // Results for activities that were never tracked are not passed to the session. Two tracked
    // starts give a count of 2; the first result is forwarded and leaves 1, and the second is
    // forwarded and removes the entry.
    if (numActive > 0) {
      Session.getActiveSession().onActivityResult(activity, requestCode,
          resultCode, data);
      if (numActive > 1) {
        activeActivityCounts.put(className, numActive - 1);
      } else {
        activeActivityCounts.remove(className);
      }
    }
  }

  @Override
  public void trackActivityStart(Activity activity) {
    String className = activity.getClass().getCanonicalName();
    // Increments the count for this class, starting at 1 for a class that has none.
    int initCount = activeActivityCounts.containsKey(className) ? activeActivityCounts
        .get(className) + 1 : 1;
    activeActivityCounts.put(className, initCount);
  }

  @Override
  public void loginToFacebook(final Activity activity, final ILoginToFacebookCallback callback) {
    if (!beginOperation("LoginToFacebook")) {
      callback.onResult(CancelableAPIStatus.error,
          new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_OPERATION_IN_PROGRESS));
      return;
    }
    final ILoginToFacebookCallback cb = new ILoginToFacebookCallback() {
      @Override
      public void onResult(CancelableAPIStatus status,
          com.ralnevan.global.android.lang.Error err) {
          currentOperation = "";
          operationInProgress.set(false);
          callback.onResult(status, err);
      }
    };
    // The profile fetch only confirms that the session can read "me": its content is discarded and
    // only the status reaches the caller.
    final FBRequestResult result = new FBRequestResult() {
      @Override
      public void onSuccess(JSONObject json) {
        cb.onResult(CancelableAPIStatus.success, null);
      }
      
      @Override
      public void onError(com.ralnevan.global.android.lang.Error error) {
        cb.onResult(CancelableAPIStatus.error, error);
      }
      
      @Override
      public void onCancel() {
        cb.onResult(CancelableAPIStatus.cancel, null);
      }
    };
    checkSessionValid(new IIsSessionValidCallback() {
      @Override
      public void onResult(SimpleAPIStatus status, boolean valid) {
        if (!valid) {
          addPendingCallback(new PendingCallback() {
            @Override
            public void onSuccess() {
              persistToken(Session.getActiveSession().getAccessToken(), Session.getActiveSession().getExpirationDate().getTime());
              fetchMeProfile(result);
            }
            
            @Override
            public void onError(com.ralnevan.global.android.lang.Error e) {
              cb.onResult(CancelableAPIStatus.error, e);
            }
            
            // A cancelled login is reported as an error carrying FACEBOOK_CANCEL, whereas a cancel
            // coming from the profile fetch goes through result and is reported as cancel.
            @Override
            public void onCancel() {
              cb.onResult(CancelableAPIStatus.error,
                  new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL));
            }
          });
          
          context.startActivity(new Intent(context, FacebookInitActivity.class));
        } else {
          fetchMeProfile(result);
        }
      }
    });
  }

  @Override
  public void checkSessionValid(final IIsSessionValidCallback callback) {
    // Answers synchronously with status success. Validity is just whether the active session is
    // open; the token expiry is not checked here.
    callback.onResult(SimpleAPIStatus.success, Session.getActiveSession().isOpened());
  }

  private boolean beginOperation(String operation) {
    // compareAndSet lets only one caller take the lock, even when several race. currentOperation
    // is written after the flag is set and is used only in log messages.
    if (operationInProgress.compareAndSet(false, true)) {
      Logger.info(TAG, operation + " operation started");
      currentOperation = operation;
      return true;
    } else {
      Logger.error(TAG, currentOperation + " operation is already in progress, unable to start " + operation + ".");
      return false;
    }
  }

  private void notifyPendingCallbacks(CancelableAPIStatus status, Exception exception) {
    ArrayList<PendingCallback> pending;
    synchronized(pendingCallbacks) {
      // Snapshot and clear under the lock, so callbacks that queue new entries while running land
      // in the fresh list and are not notified in this pass. Every queued callback is notified,
      // not only the one from the current operation.
      pending = (ArrayList<PendingCallback>)pendingCallbacks.clone();
      pendingCallbacks.clear();
    }
    // Callbacks are added at the front, so traversing backwards notifies them in the order they were added
    for (int i = pending.size() - 1; i >= 0; --i) {
      PendingCallback callback = pending.get(i);
      switch (status) {
      case success:
        callback.onSuccess();
        break;
      case error:
        // Each callback gets its own Error with FACEBOOK_ERROR wrapping the SDK exception.
        callback.onError(new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_ERROR, exception));
        break;
      case cancel:
        com.ralnevan.global.android.lang.Error err = new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_ERROR, exception);
        callback.onCancel();
        break;
      }
    }
  }
  
  void addPendingCallback(PendingCallback callback) {
    synchronized(pendingCallbacks) {
      // Inserting at index 0 keeps the newest entry first, which is why notifyPendingCallbacks
      // walks the snapshot from the end.
      pendingCallbacks.add(0, callback);
    }
  }

  /**
   * Interface describing a pending operation that requires a Facebook session to be started
   */
  interface PendingCallback {
    /**
     * Runs once the session opens, or at once when getFriends, showInviteDialog or
     * showRequestsDialog find it already usable.
     */
    public void onSuccess();
    /**
     * Receives FACEBOOK_ERROR wrapping the SDK exception that ended the login or permission
     * request.
     */
    public void onError(com.ralnevan.global.android.lang.Error error);
    /**
     * Runs when the user cancels the login or permission request; each operation decides how a
     * cancel is reported to its caller.
     */
    public void onCancel();
  }
}
