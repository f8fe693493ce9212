/*
 * Forwards the result of deleting entries to script code as one message. Its parameterValues hold
 * the status, the error and the deleted keys, and it carries the callback id picked from
 * callbackIds.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

final class DeleteEntriesJsCallback implements Appdata.IDeleteEntriesCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    DeleteEntriesJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( SimpleAPIStatus status, Error error, List<String> deletedKeys ) {
        // optString reads callbackIds at callbackIndex as text. With ids ["a","b"], index 1 gives
        // "b", and index 2 gives "-1" because nothing is stored there.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) + ", " +
            JsApiTunnelHandlers.stringListToJson( deletedKeys ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
