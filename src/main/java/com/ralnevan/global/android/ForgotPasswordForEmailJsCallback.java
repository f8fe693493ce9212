/*
 * Reports the result of a forgot-password request for an email to script code as a two-value
 * message with the status and the error, addressed by the callback id stored in callbackIds.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class ForgotPasswordForEmailJsCallback implements Ralnevan.__private.IForgotPasswordForEmailCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    ForgotPasswordForEmailJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The method is onResult because that is what this interface declares, but the message has the
     * same shape as the one the onComplete callbacks build.
     */
    @Override
    public void onResult( SimpleAPIStatus status, Error error ) {
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
