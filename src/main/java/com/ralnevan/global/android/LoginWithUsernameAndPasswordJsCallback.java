/*
 * Passes the result of a username-and-password login to script code as a message with the status
 * and the error, addressed to the callback id at callbackIndex.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class LoginWithUsernameAndPasswordJsCallback implements Ralnevan.__private.ILoginWithUsernameAndPasswordCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    LoginWithUsernameAndPasswordJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onResult( SimpleAPIStatus status, Error error ) {
        // With callbackIds ["12"] and callbackIndex 0, the message ends with "callback": "12".
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
