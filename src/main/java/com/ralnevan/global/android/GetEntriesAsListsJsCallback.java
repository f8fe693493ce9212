/*
 * Returns fetched entries to script code as two string lists, keys and values. They follow the
 * status and error in parameterValues, and the message is sent with the caller's callback id.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

final class GetEntriesAsListsJsCallback implements Appdata.__private.IGetEntriesAsListsCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    GetEntriesAsListsJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( SimpleAPIStatus status, Error error, List< String > keys, List< String > values ) {
        // Keys become the fourth text piece and values the fifth; the two lists are serialized
        // independently, so each array keeps the order its list already has.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) + ", " +
            JsApiTunnelHandlers.stringListToJson( keys ) +  ", " +
            JsApiTunnelHandlers.stringListToJson( values ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
