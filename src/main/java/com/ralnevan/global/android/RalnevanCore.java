/*
 * Contract that Ralnevan's facade delegates to. The core interface covers setup, activity
 * lifecycle hooks, version and key getters, analytics activity creation, server mode and context.
 * The nested AccountApi covers login, registration and session checks, reported through the
 * callback types declared in Ralnevan.__private. An implementation is installed through
 * Ralnevan.setRalnevanImpl and Ralnevan.__private.setCallbackImpl. Account operations report
 * results only through their callback, except isSessionValid.
 */
package com.ralnevan.global.android;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.social.util.InvalidParameterException;

public interface RalnevanCore {
  public void initialize(
      Activity activity,
      ServerMode serverMode,
      String appKey,
      String appVersion,
      String socialConsumerKey,
      String socialConsumerSecret) throws IEventReporter.EventReportException, InvalidParameterException;

  /**
   * One method per Activity lifecycle callback, each reached through the same-named Ralnevan
   * method.
   */
  void onPause();
  void onResume();
  void onStop();
  void onDestroy();
  void onRestart();
  String getSDKVersion();
  String getAppVersion();
  String getAppKey();
  boolean isInitialized();
  IAnalyticsActivity newAnalyticsActivity();
  /**
   * Separately named because the facade exposes both as newAnalyticsActivity overloads.
   */
  IAnalyticsActivity newNamedAnalyticsActivity(String name);
  ServerMode getServerMode();
  String getRalnevanVendorId();
  Context getApplicationContext();

  /**
   * Installed separately from the core through setCallbackImpl, so the two parts can be provided
   * by different objects.
   */
  public interface AccountApi {
    void attemptToReestablishSession(final Ralnevan.__private.IAttemptToReestablishSessionCallback cb);
    void selectAccount(String currentAccount);
    void loginWithUsernameAndPassword(String userName, String password, Ralnevan.__private.ILoginWithUsernameAndPasswordCallback cb);
    void registerUser(String handle, String password, String email, int age, Ralnevan.__private.IRegisterUserCallback cb);
    void registerGuestUser(final Ralnevan.__private.IRegisterGuestUserCallback cb);
    void forgotPasswordForEmail(String emailAddress, Ralnevan.__private.IForgotPasswordForEmailCallback cb);
    void loginWithFacebook(Ralnevan.__private.ILoginToRalnevanWithFacebookCallback cb);
    void registerUserWithFacebook(String handle, String email, String fbId, String fbAccessToken, String fbHandle, String age, boolean acceptsMarketing, Ralnevan.__private.IRegisterUserWithFacebookCallback cb);
    void testRemoteGamername(String gamernameToTest, Ralnevan.__private.ITestRemoteGamernameCallback callback);
    void testRemoteEmailAddress(String address, Ralnevan.__private.ITestRemoteEmailAddressCallback callback);
    boolean isSessionValid();
  }
}
