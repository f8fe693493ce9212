/*
 * Public SDK entry point: a single-constant enum whose methods forward to a RalnevanCore held in a
 * static field. The nested __private class forwards account calls to a separate
 * RalnevanCore.AccountApi field. Class initialization calls loadImpl, which loads RalnevanImpl by
 * name. Both fields stay null until the package-private setters setRalnevanImpl and
 * setCallbackImpl are called, and every delegating method dereferences them. Only
 * registerAsUIHostingActivity works without the implementation.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;

import java.util.List;

import org.json.JSONObject;

/**
 * The Ralnevan Android SDK.
 */
@PublicAPI
public enum Ralnevan {
  /**
   * The only constant, so the enum acts as a process-wide singleton.
   */
  INSTANCE;

  public static final String TAG = "Ralnevan";
  
  /**
   * Static accessor for the singleton
   */
  public static Ralnevan getInstance() {
    return INSTANCE;
  }
  
  /**
   * Static rather than per-instance so the static accessors below can reach it; null until
   * setRalnevanImpl runs.
   */
  private static RalnevanCore impl;
  
  static void loadImpl() {
    // The implementation class is loaded by name.
    try {
      // Class.forName initializes the class it loads, so any static initializer in RalnevanImpl
      // runs here. If the class is absent, the error is logged and impl stays unset.
      Class.forName("com.ralnevan.global.android.RalnevanImpl");
    } catch (ClassNotFoundException e) {
      Logger.error(TAG, "Not implemented", e);
    }
  }
  
  static void setRalnevanImpl(RalnevanCore impl1) {
    impl = impl1;
  }
  
  static {
    // Runs on first use of Ralnevan, before any delegating method can be called.
    loadImpl();
  }

  public final void initialize(
          Activity activity,
          ServerMode serverMode,
          String appKey,
          String appVersion,
          String socialConsumerKey,
          String socialConsumerSecret) throws IEventReporter.EventReportException, InvalidParameterException {
    // Checked exceptions from the implementation reach the caller unchanged.
    impl.initialize(activity, serverMode, appKey, appVersion, socialConsumerKey, socialConsumerSecret);
  }

  public final void onPause() {
    impl.onPause();
  }

  public final void onResume() {
    impl.onResume();
  }

  public final void onStop() {
    impl.onStop();
  }

  public final void onDestroy() {
    impl.onDestroy();
  }

  public final void onRestart() {
    impl.onRestart();
  }

  public final String getSDKVersion() {
    return impl.getSDKVersion();
  }

  public final String getAppVersion() {
    return impl.getAppVersion();
  }

  public final String getAppKey() {
    return impl.getAppKey();
  }

  /**
   * Static, unlike the instance getters, so it can be checked without going through INSTANCE.
   */
  public static boolean isInitialized() {
    return impl.isInitialized();
  }

  public final IAnalyticsActivity newAnalyticsActivity() {
    return impl.newAnalyticsActivity();
  }

  public final IAnalyticsActivity newAnalyticsActivity(String name) {
    // Maps this overload to the separately named newNamedAnalyticsActivity on the core interface.
    return impl.newNamedAnalyticsActivity(name);
  }

  public final ServerMode getServerMode() {
    return impl.getServerMode();
  }

  public static String getRalnevanVendorId() {
    return impl.getRalnevanVendorId();
  }

  public static Context getApplicationContext() {
    return impl.getApplicationContext();
  }

  public static ActivityLifeCycleEmitter registerAsUIHostingActivity(Activity activity) {
    // Reuses the emitter already tied to this activity if there is one, so repeated calls for one
    // activity return the same emitter; otherwise a new one is built for it.
    ActivityLifeCycleEmitter p = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);
    if (p == null) {
      p = new ActivityLifeCycleEmitter(activity);
    }
    return p;
  }

  /**
   * Used internally by Ralnevan.  Customers should not directly reference anything in this class.
   */
  @PrivateAPI
  public static class __private {
    @PrivateAPI
    public static enum RalnevanFacebookLoginStatus { success, error, newEmailAddress, takenEmailAddress, cancelled };
    @PrivateAPI
    public interface ILoginToRalnevanWithFacebookCallback { void onResult(RalnevanFacebookLoginStatus status, com.ralnevan.global.android.lang.Error error, JSONObject r); }
    @PrivateAPI
    public interface IForgotPasswordForEmailCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error); }
    @PrivateAPI
    public interface ITestRemoteEmailAddressCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error); }
    @PrivateAPI
    public static enum RalnevanFacebookGuestUserStatus { error, newEmailAddress, takenEmailAddress, cancelled, alreadyLoggedIn };

    @PrivateAPI
    public interface IAttemptToReestablishSessionCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, boolean couldReestablish); }
    @PrivateAPI
    public interface ILoginWithUsernameAndPasswordCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error); }
    @PrivateAPI
    public interface ITestRemoteGamernameCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, List<String> suggestions); }
    @PrivateAPI
    public interface IRegisterGuestUserCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error); }

    @PrivateAPI
    public interface IRegisterUserCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error); }
    @PrivateAPI
    public interface IRegisterUserWithFacebookCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error); }

    /**
     * Null until setCallbackImpl runs; every account method below dereferences it.
     */
    private static RalnevanCore.AccountApi callbackImpl;
    
    static void setCallbackImpl(RalnevanCore.AccountApi impl1) {
      callbackImpl = impl1;
    }

    static {
      // Calling Ralnevan.loadImpl also initializes the outer class if needed, so using __private
      // first still loads the implementation.
      Ralnevan.loadImpl();
    }

    public static void initialize2(Activity activity, ServerMode serverMode, String appKey, String appVersion,
                                   String gameId, String secret) {
      try {
        // Wraps any exception from initialize, including EventReportException and
        // InvalidParameterException, in an unchecked RuntimeException so callers need no throws
        // clause.
        getInstance().initialize(activity, serverMode, appKey, appVersion, gameId, secret);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public static void attemptToReestablishSession(
            final IAttemptToReestablishSessionCallback cb) {
      // Pure pass-through: the result arrives only when the implementation invokes the callback.
      callbackImpl.attemptToReestablishSession(cb);
    }

    public static void selectAccount(String currentAccount) {
      callbackImpl.selectAccount(currentAccount);
    }

    public static void loginWithFacebook(ILoginToRalnevanWithFacebookCallback cb) {
      callbackImpl.loginWithFacebook(cb);
    }

    public static void loginWithUsernameAndPassword(String handle, String password, ILoginWithUsernameAndPasswordCallback cb) {
      callbackImpl.loginWithUsernameAndPassword(handle, password, cb);
    }

    public static void registerUser(String handle, String ralnevanPassword, String email, int age, IRegisterUserCallback cb) {
      callbackImpl.registerUser(handle, ralnevanPassword, email, age, cb);
    }

    public static void registerUserWithFacebook(String handle, String ralnevanPassword, String email, String facebookId, String facebookToken, String facebookHandle, boolean updateEmail, IRegisterUserWithFacebookCallback cb) {
      callbackImpl.registerUserWithFacebook(handle, ralnevanPassword, email, facebookId, facebookToken, facebookHandle, updateEmail, cb);
    }

    public static void registerGuestUser(final IRegisterGuestUserCallback cb) {
      callbackImpl.registerGuestUser(cb);
    }

    public static void forgotPasswordForEmail(String emailAddress, IForgotPasswordForEmailCallback cb) {
      callbackImpl.forgotPasswordForEmail(emailAddress, cb);
    }

    public static void testRemoteGamername(String gamernameToTest, ITestRemoteGamernameCallback callback) {
      callbackImpl.testRemoteGamername(gamernameToTest, callback);
    }

    public static void testRemoteEmailAddress(String address, ITestRemoteEmailAddressCallback callback) {
      callbackImpl.testRemoteEmailAddress(address, callback);
    }

    public static boolean isSessionValid() {
      return callbackImpl.isSessionValid();
    }

    public static void getRalnevanVendorId2(IGetRalnevanVendorIdCallback cb) {
      // Answers synchronously on the calling thread with success, a null error and the value from
      // impl, adapting the plain getter to the callback style.
      cb.onResult(SimpleAPIStatus.success, null, impl.getRalnevanVendorId());
    }

    public static void getSDKVersion2(IGetSDKVersionCallback cb) {
      // Same synchronous callback adaptation, for the SDK version.
      cb.onResult(SimpleAPIStatus.success, null, impl.getSDKVersion());
    }

    @PrivateAPI
    public interface IGetRalnevanVendorIdCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String value); }
    
    @PrivateAPI
    public interface IGetSDKVersionCallback { void onResult(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String value); }
    
  }

}
