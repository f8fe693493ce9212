package com.ralnevan.global.android.http;

import com.ralnevan.global.android.webview.BankHttpResponseHandler;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;

/**
 * A JSON listener for a request to the Ralnevan servers that logs in again and resends the request
 * when the server answers 401, as {@link BankHttpResponseHandler} does.
 */
public abstract class RalnevanJsonHttpResponseHandler extends BankHttpResponseHandler {

    /**
     * @param client  the client that sent the request, to resend it
     * @param request the request
     */
    public RalnevanJsonHttpResponseHandler(NetworkClient client, HttpRequest request) {
        super(client, request);
    }
}
