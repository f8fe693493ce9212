package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.Map;

/**
 * Sends requests over HTTP in the background and delivers their outcome to a listener on the main
 * thread. The session's client, from RalnevanState.createDefaultConnection(), is a factory of the
 * clients that send: {@link #getClient(int)} gives one per request, signed with the session's
 * credentials and sharing its cookies. Several setters here are other names of one setting.
 */
public abstract class NetworkClient implements Requester {

    /**
     * Sets the base URL that a request's path is joined to. Unset, it is the default of the
     * client's auth version (see {@link NetworkClientFactory#getClient(int)}).
     */
    public abstract void setUrl(String url);

    public final void setUri(String uri) {
        setUrl(uri);
    }

    public final void setEndpoint(String endpoint) {
        setUrl(endpoint);
    }

    public final void setServerUrl(String serverUrl) {
        setUrl(serverUrl);
    }

    /**
     * Replaces the credentials that requests are signed with.
     */
    public abstract void setCredentials(Credentials credentials);

    public final void setAuth(Credentials credentials) {
        setCredentials(credentials);
    }

    public final void setAuthorization(Credentials credentials) {
        setCredentials(credentials);
    }

    /**
     * Sends this Authorization header instead of signing each request. Null goes back to signing.
     */
    public abstract void setAuthorizationHeader(String header);

    public final void setAuthorization(String header) {
        setAuthorizationHeader(header);
    }

    /**
     * Takes a new OAuth 2 token, e.g. after a new login, and goes back to signing with the
     * credentials, so that a request sent again carries the new token.
     */
    public abstract void setOAuth2Token(String token);

    /**
     * Adds headers to every request of this client.
     */
    public abstract void setHeaders(Map<String, String> headers);

    /**
     * Sends the request in the background; the listener gets the outcome on the main thread.
     */
    public abstract void send(HttpRequest request, JsonResponseListener listener);

    public final void sendRequest(HttpRequest request, JsonResponseListener listener) {
        send(request, listener);
    }

    public final void execute(HttpRequest request, JsonResponseListener listener) {
        send(request, listener);
    }

    /**
     * Sends the request in the background; the listener gets the body text on the main thread.
     */
    public abstract void send(HttpRequest request, TextResponseListener listener);

    @Override
    public abstract NetworkClient getClient(int authVersion) throws InvalidCredentialsConfigurationException;

    @Override
    public final NetworkClient createClient(int authVersion) throws InvalidCredentialsConfigurationException {
        return getClient(authVersion);
    }

    @Override
    public final NetworkClient createConnection(int authVersion) throws InvalidCredentialsConfigurationException {
        return getClient(authVersion);
    }

    public final NetworkClient withPriority(int authVersion) throws InvalidCredentialsConfigurationException {
        return getClient(authVersion);
    }
}
