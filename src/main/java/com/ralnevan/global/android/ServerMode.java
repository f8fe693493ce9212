package com.ralnevan.global.android;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.util.ResourceLookup;

@PublicAPI
/**
 * Server mode definitions.
 * DEVELOPMENT - URLs can be overridden with setDevelopmentUrls.
 */
public enum ServerMode {
    PRODUCTION("production", "app.service.example", "bank.service.example", "assets.service.example", "webview.service.example"),
    SANDBOX("sandbox", "app-sandbox.service.example", "bank-sandbox.service.example", "assets-sandbox.service.example", "webview.sandbox.service.example"),
    STAGING("staging", "app.staging.service.example", "bank.staging.service.example", "assets.staging.service.example", "webview.staging.service.example"),
    DEVELOPMENT("development", "app-sandbox.service.example", "bank-sandbox.service.example", "assets-sandbox.service.example", "webview.sandbox.service.example"),
    TESTING("testing", "", "", "", ""),
    PRODUCTION_WITHOUT_SSL("production_without_ssl", "", "", "", ""),
    SANDBOX_TESTING("sandbox_testing", "", "", "", ""),
    SANDBOX_DEVELOPMENT("sandbox_development", "", "", "", "");

  private String name;
  private String socialServerUrl;
  private String bankServerUrl;
  private String assetsServerUrl;
  private String webviewUrl;

  /**
   * Enumeration constructor
   *
   * @param name         String representation of the enum
   * @param ssUrl        social server URL
   * @param bsUrl        bank server URL
   * @param asUrl        assets server URL
   * @param webviewUrl   stub url for the webview
   */
  ServerMode(String name, String ssUrl, String bsUrl, String asUrl, String webviewUrl) {
    this.name = name;
    socialServerUrl = ssUrl;
    bankServerUrl = bsUrl;
    assetsServerUrl = asUrl;
    this.webviewUrl = webviewUrl;
  }

  /**
   * Sets non-default URLs for server mode - only applied for DEVELOPMENT
   *
   * @param ss         social server URL
   * @param bs         bank server URL
   * @param as         assets server URL
   * @param webviewUrl webview stub URL
   */
  public final void setDevelopmentUrls(String ss, String bs, String as, String webviewUrl) {
    if (this == DEVELOPMENT) {
      Logger.verbose("ServerMode", "Setting URLs for server mode " + this.toString());
      socialServerUrl = ss;
      bankServerUrl = bs;
      assetsServerUrl = as;
      this.webviewUrl = webviewUrl;
    } else {
      Logger.warn("ServerMode", "Ignoring request to set URLs for server mode " + this.toString());
    }
  }

  /**
   * Gets social URL
   *
   * @return URL as String
   */
  public final String getSocialServerUrl() {
    return socialServerUrl;
  }

  /**
   * Gets bank URL
   *
   * @return URL as String
   */
  public final String getBankServerUrl() {
    return bankServerUrl;
  }

  /**
   * Gets assets URL
   *
   * @return URL as String
   */
  public final String getAssetsServerUrl() {
    return assetsServerUrl;
  }

  /**
   * Gets webview URL; falls back to the production URL unless non-production
   * webview URLs are enabled by resource.
   *
   * @return URL as String
   */
  public final String getWebviewUrl(Context context) {
    ServerMode testingEnv = this;
    int resourceId = ResourceLookup.getBoolId(context, "ralnevan_enable_non_production_webview_urls");
    if ((resourceId > 0 ? context.getResources().getBoolean(resourceId) : false) ||
            (
              testingEnv == ServerMode.PRODUCTION)
            ) {
      return testingEnv.webviewUrl;
    } else {
      return ServerMode.PRODUCTION.webviewUrl;
    }
  }

}
