/*
 * Passes the outcome of deleting guest credentials to script code. Only the status and the error
 * are reported, so parameterValues has two entries.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;

import org.json.JSONArray;

final class DeleteGuestCredentialsJsCallback implements Auth.__private.IDeleteGuestCredentialsCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    /**
     * Position of this request's id in callbackIds; it is read only when onComplete runs.
     */
    final int callbackIndex;

    DeleteGuestCredentialsJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( SimpleAPIStatus status, Error error ) {
        // This result has no payload, so the array closes right after the error text.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
