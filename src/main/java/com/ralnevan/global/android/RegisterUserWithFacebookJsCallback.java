/*
 * Reports a Facebook-based user registration to script code as a status-and-error message
 * addressed to the callback id at callbackIndex of callbackIds.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class RegisterUserWithFacebookJsCallback implements Ralnevan.__private.IRegisterUserWithFacebookCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    RegisterUserWithFacebookJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The whole message is built as one string and sent in a single evaluateScript call, without
     * the boolean that evaluateScriptWithFlag takes.
     */
    @Override
    public void onResult( SimpleAPIStatus status, Error error ) {
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
