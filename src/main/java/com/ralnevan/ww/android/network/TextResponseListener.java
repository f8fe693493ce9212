package com.ralnevan.ww.android.network;

/**
 * Receives the body of a response as text, on the main thread.
 */
public interface TextResponseListener {

    /**
     * @param response the body of a 2xx response
     */
    void onSuccess(String response);

    /**
     * @param error   what failed: an {@link java.io.IOException} when no response came, an
     *                {@link org.apache.http.client.HttpResponseException} with the status otherwise
     * @param message the body of the failed response, or null when no response came
     */
    void onFailure(Throwable error, String message);
}
