/*
 * Returns the result of a remote email-address check to script code as a message holding the
 * status and the error, tagged with the caller's callback id.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class TestRemoteEmailJsCallback implements Ralnevan.__private.ITestRemoteEmailAddressCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    TestRemoteEmailJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onResult( SimpleAPIStatus status, Error error ) {
        // callbackIndex counts from zero: index 0 on ids ["x","y"] gives "x".
        evaluator.evaluateScript( "{\"parameterValues\": [" +
                                  JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
                                  JsApiTunnelHandlers.errorToJson( error ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
