package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * What the social request helpers take to get their clients: both kinds of client factory. The
 * session's {@link NetworkClient} is one.
 */
public interface Requester extends ConnectionFactory, NetworkClientFactory {

    @Override
    NetworkClient createClient(int authVersion) throws InvalidCredentialsConfigurationException;
}
