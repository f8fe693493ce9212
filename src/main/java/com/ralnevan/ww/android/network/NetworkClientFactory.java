package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * A {@link ClientFactoryFactory} that also hands out clients for single requests. A
 * {@link NetworkClient} gives clients signed with its session's credentials; a plain factory holds
 * no credentials, so it gives none.
 */
public interface NetworkClientFactory extends ClientFactoryFactory {

    /**
     * @param authVersion 1 signs requests with OAuth 1.0 (HMAC-SHA1) and sends them to the social
     *                    server's users endpoint unless a URL is set; 2 sends the OAuth 2 bearer
     *                    token and sends them to the bank server
     * @return a new client for one request
     * @throws InvalidCredentialsConfigurationException when no consumer key is configured
     */
    default NetworkClient getClient(int authVersion) throws InvalidCredentialsConfigurationException {
        throw new InvalidCredentialsConfigurationException("This factory holds no credentials");
    }

    /**
     * Same as {@link #getClient(int)}.
     */
    default NetworkClient createClient(int authVersion) throws InvalidCredentialsConfigurationException {
        return getClient(authVersion);
    }
}
