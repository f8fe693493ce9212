/*
 * Sends the result of a token authorization to script code. onComplete converts the status, error
 * and authorization verifier to text through JsApiTunnelHandlers, wraps them in a JSON-style
 * message with the callback id taken from callbackIds, and passes that string to the
 * ScriptEvaluator.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;

import org.json.JSONArray;

final class AuthorizeTokenJsCallback implements Auth.IAuthorizeTokenCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    AuthorizeTokenJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( SimpleAPIStatus status, Error error, String authorizationVerifier ) {
        // The verifier goes through quoteString and sits third in parameterValues, after the
        // status and the error.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) + ", " +
            JsApiTunnelHandlers.quoteString( authorizationVerifier ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
