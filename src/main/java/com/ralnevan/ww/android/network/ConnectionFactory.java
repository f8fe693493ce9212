package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * Hands out clients for single requests; see {@link NetworkClientFactory#getClient(int)}.
 */
public interface ConnectionFactory {

    NetworkClient createConnection(int authVersion) throws InvalidCredentialsConfigurationException;

    NetworkClient createClient(int authVersion) throws InvalidCredentialsConfigurationException;
}
