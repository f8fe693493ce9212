package com.ralnevan.ww.android.network;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.ServerError;
import com.ralnevan.global.android.logging.Logger;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives the outcome of a request, on the main thread. Each outcome has several method names,
 * and a listener overrides the one it likes; a call of any name of an outcome reaches the
 * override, so code that forwards an outcome may call whichever name it knows.
 * <ul>
 * <li>Body text of a 2xx response: {@link #onResponse(String)}, {@link #onStringResponse(String)}.
 * When neither is overridden, the body is parsed; an empty body counts as an empty object.</li>
 * <li>A JSON object: {@link #onSuccess(JSONObject)}, {@link #onJsonObject(JSONObject)},
 * {@link #onObjectResponse(JSONObject)}.</li>
 * <li>A JSON array: {@link #onSuccess(JSONArray)}, {@link #onJsonArray(JSONArray)},
 * {@link #onArraySuccess(JSONArray)}, {@link #onArrayResponse(JSONArray)}.</li>
 * <li>An error: {@link #onFailure(Error, JSONObject)}, {@link #onError(Error, JSONObject)},
 * {@link #onErrorResponse(Error, JSONObject)}. An error response whose body is a JSON object
 * {"error": code, "error_description": text} becomes a {@link ServerError} with that code and
 * text; a body that the listener cannot take, or a shape it does not handle, becomes
 * SERVER_UNEXPECTED_RESPONSE.</li>
 * <li>A failure with the raw body: {@link #onFailure(Throwable, String)},
 * {@link #onFailureWithContent(Throwable, String)}; for no response at all also
 * {@link #onFailure(Throwable)}. The client reports this way a request that got no response
 * (content null), a 401 response (so the listener may log in again and resend) and an error
 * response without a JSON object. When no failure name is overridden, it becomes an error: no
 * response is NETWORK_UNAVAILABLE.</li>
 * </ul>
 */
public abstract class JsonResponseListener {

    private static final String TAG = "JsonResponseListener";

    private final Object owner;

    public JsonResponseListener() {
        this(null);
    }

    /**
     * @param owner the caller's callback, held by this listener until the response is delivered
     */
    public JsonResponseListener(Object owner) {
        this.owner = owner;
    }

    public void onResponse(String body) {
        text(body);
    }

    public void onStringResponse(String body) {
        text(body);
    }

    public void onSuccess(JSONObject response) {
        object(response);
    }

    public void onJsonObject(JSONObject response) {
        object(response);
    }

    public void onObjectResponse(JSONObject response) {
        object(response);
    }

    public void onSuccess(JSONArray response) {
        array(response);
    }

    public void onJsonArray(JSONArray response) {
        array(response);
    }

    public void onArraySuccess(JSONArray response) {
        array(response);
    }

    public void onArrayResponse(JSONArray response) {
        array(response);
    }

    public void onFailure(Error error, JSONObject response) {
        error(error, response);
    }

    public void onError(Error error, JSONObject response) {
        error(error, response);
    }

    public void onErrorResponse(Error error, JSONObject response) {
        error(error, response);
    }

    public void onFailure(Throwable cause, String content) {
        failure(cause, content);
    }

    public void onFailureWithContent(Throwable cause, String content) {
        failure(cause, content);
    }

    public void onFailure(Throwable cause) {
        failure(cause, null);
    }

    /**
     * Delivers a 2xx response body.
     */
    final void deliverSuccess(String body) {
        text(body);
    }

    /**
     * Delivers a response with status 300 or more, or a request that got none (status 0).
     */
    final void deliverFailure(Throwable cause, int status, String body) {
        JSONObject json = status != 401 ? parseObject(body) : null;
        if (json != null) {
            error(toError(cause, status, json), json);
        } else {
            failure(cause, body);
        }
    }

    private void text(String body) {
        if (overrides("onResponse", String.class)) {
            onResponse(body);
        } else if (overrides("onStringResponse", String.class)) {
            onStringResponse(body);
        } else {
            Object value;
            try {
                value = body == null || body.trim().length() == 0 ? new JSONObject()
                        : new JSONTokener(body).nextValue();
            } catch (JSONException e) {
                value = e;
            }
            if (value instanceof JSONObject) {
                object((JSONObject) value);
            } else if (value instanceof JSONArray) {
                array((JSONArray) value);
            } else {
                Logger.error(TAG, "Response is not JSON: " + body);
                error(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE,
                        value instanceof Throwable ? (Throwable) value : null), new JSONObject());
            }
        }
    }

    private void object(JSONObject response) {
        if (overrides("onSuccess", JSONObject.class)) {
            onSuccess(response);
        } else if (overrides("onJsonObject", JSONObject.class)) {
            onJsonObject(response);
        } else if (overrides("onObjectResponse", JSONObject.class)) {
            onObjectResponse(response);
        } else {
            error(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), response);
        }
    }

    private void array(JSONArray response) {
        if (overrides("onSuccess", JSONArray.class)) {
            onSuccess(response);
        } else if (overrides("onJsonArray", JSONArray.class)) {
            onJsonArray(response);
        } else if (overrides("onArraySuccess", JSONArray.class)) {
            onArraySuccess(response);
        } else if (overrides("onArrayResponse", JSONArray.class)) {
            onArrayResponse(response);
        } else {
            error(new Error(ErrorMap.SERVER_UNEXPECTED_RESPONSE), new JSONObject());
        }
    }

    private void error(Error error, JSONObject response) {
        if (overrides("onFailure", Error.class, JSONObject.class)) {
            onFailure(error, response);
        } else if (overrides("onError", Error.class, JSONObject.class)) {
            onError(error, response);
        } else if (overrides("onErrorResponse", Error.class, JSONObject.class)) {
            onErrorResponse(error, response);
        } else {
            Logger.error(TAG, "Unhandled error " + error.getCode() + " (" + owner + ")", error);
        }
    }

    private void failure(Throwable cause, String content) {
        if (overrides("onFailure", Throwable.class, String.class)) {
            onFailure(cause, content);
        } else if (overrides("onFailureWithContent", Throwable.class, String.class)) {
            onFailureWithContent(cause, content);
        } else if (content == null && overrides("onFailure", Throwable.class)) {
            onFailure(cause);
        } else if (content == null) {
            error(new Error(ErrorMap.NETWORK_UNAVAILABLE, cause), new JSONObject());
        } else {
            JSONObject json = parseObject(content);
            int status = cause instanceof HttpResponseException
                    ? ((HttpResponseException) cause).getStatusCode() : 0;
            error(json != null ? toError(cause, status, json)
                    : new ServerError(status, content, cause), json != null ? json : new JSONObject());
        }
    }

    /**
     * Maps an error body to an Error: {"error": code, "error_description": text}; without a
     * numeric "error" the HTTP status is the code, and without a description the "message" member
     * or the status line's reason is the text.
     */
    private static Error toError(Throwable cause, int status, JSONObject json) {
        String reason = cause != null ? cause.getMessage() : null;
        String description = json.optString("error_description", json.optString("message", reason));
        return new ServerError(json.optInt("error", status), description, cause);
    }

    private static JSONObject parseObject(String body) {
        if (body == null || !body.trim().startsWith("{")) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private boolean overrides(String name, Class<?>... parameterTypes) {
        try {
            return getClass().getMethod(name, parameterTypes).getDeclaringClass() != JsonResponseListener.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
