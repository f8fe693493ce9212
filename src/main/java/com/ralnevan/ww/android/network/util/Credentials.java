package com.ralnevan.ww.android.network.util;

/**
 * What a session signs its requests with: the app's OAuth consumer key and secret, the logged-in
 * user's OAuth 1.0 token and secret, the OAuth 2 token, and the web auth token that the SDK's web
 * pages get.
 */
public class Credentials implements Cloneable {

    private String consumerKey;
    private String consumerSecret;
    private String oauthToken;
    private String oauthTokenSecret;
    private String oauth2Token;
    private String authToken;

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getOAuthToken() {
        return oauthToken;
    }

    public void setOAuthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public String getOAuthTokenSecret() {
        return oauthTokenSecret;
    }

    public void setOAuthTokenSecret(String oauthTokenSecret) {
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getOAuth2Token() {
        return oauth2Token;
    }

    public void setOAuth2Token(String oauth2Token) {
        this.oauth2Token = oauth2Token;
    }

    public boolean hasAuth_Token() {
        return authToken != null && authToken.length() > 0;
    }

    public String getAuth_token() {
        return authToken;
    }

    public void setAuth_token(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public Credentials clone() {
        try {
            return (Credentials) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
