/*
 * Reports guest-user registration to script code as a two-value message, status then error, sent
 * through the ScriptEvaluator with the callback id from callbackIds.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class RegisterGuestUserJsCallback implements Ralnevan.__private.IRegisterGuestUserCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    RegisterGuestUserJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onResult( SimpleAPIStatus status, Error error ) {
        // The callback id is read when the result arrives, not when the object is built, so a
        // later change to callbackIds at that index shows up in this message.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
