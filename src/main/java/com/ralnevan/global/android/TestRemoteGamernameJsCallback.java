/*
 * Reports a remote gamername check to script code. The status, the error and a list of suggestions
 * are serialized into parameterValues, followed by the callback id from callbackIds.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import java.util.List;

import org.json.JSONArray;

final class TestRemoteGamernameJsCallback implements Ralnevan.__private.ITestRemoteGamernameCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    TestRemoteGamernameJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onResult( SimpleAPIStatus status, Error error, List< String > suggestions ) {
        // The suggestions list is the third value, turned into text by the same stringListToJson
        // helper the entry callbacks use for their key lists.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
                                  JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
                                  JsApiTunnelHandlers.errorToJson( error ) + ", " +
                                  JsApiTunnelHandlers.stringListToJson( suggestions ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
