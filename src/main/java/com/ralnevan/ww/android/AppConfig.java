package com.ralnevan.ww.android;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.ww.android.network.util.Credentials;

/**
 * The app's configuration for the platform server: its key and version, the consumer key and
 * secret it signs with, and the hosts of the social and bank servers (host names, as ServerMode
 * gives them). RalnevanImpl fills it in when the SDK starts.
 */
public class AppConfig {
    private String appKey;
    private String appVersion;
    private String consumerKey;
    private String consumerSecret;
    private String socialServerUrl;
    private String bankServerUrl;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The app id is its key.
     */
    public String getAppId() {
        return appKey;
    }

    /**
     * The game is the app, named by its key.
     */
    public String getGame() {
        return appKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getGameVersion() {
        return appVersion;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getSocialConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getSocialConsumerSecret() {
        return consumerSecret;
    }

    public String getSocialServerUrl() {
        return socialServerUrl;
    }

    public void setSocialServerUrl(String socialServerUrl) {
        this.socialServerUrl = socialServerUrl;
    }

    public String getBankServerUrl() {
        return bankServerUrl;
    }

    public void setBankServerUrl(String bankServerUrl) {
        this.bankServerUrl = bankServerUrl;
    }

    /**
     * The host of the social API, e.g. "app.service.example".
     */
    public String getApiHost() {
        return socialServerUrl;
    }

    /**
     * Same as {@link #getApiHost()}.
     */
    public String getServerUrl() {
        return socialServerUrl;
    }

    /**
     * The social API's base URL, e.g. "http://app.service.example".
     */
    public String getBaseUrl() {
        return "http://" + socialServerUrl;
    }

    /**
     * The name of the SDK's ServerMode, e.g. "PRODUCTION"; ServerMode.valueOf gives it back.
     */
    public String getEnvironment() {
        return RalnevanImpl.getInstance().getServerMode().name();
    }

    /**
     * The region the app runs in; the SDK serves the US region only.
     */
    public String getRegion() {
        return "US";
    }

    /**
     * The credentials of the SDK's session (consumer key and secret, and the user's tokens once
     * logged in).
     */
    public Credentials getCredentials() {
        return WWRalnevan.getSession().getCredentials();
    }

    /**
     * The OAuth2 token of the logged-in user, which identifies the session to the server, or null
     * before a login.
     */
    public String getSessionId() {
        return getCredentials().getOAuth2Token();
    }

    /**
     * Same as {@link #getCredentials()}.
     */
    public Credentials getCredentialConfig() {
        return getCredentials();
    }
}
