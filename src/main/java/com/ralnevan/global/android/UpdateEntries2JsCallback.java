/*
 * Forwards an entries update to script code, with the status, the error and the updatable keys as
 * parameterValues and the callback id stored at callbackIndex.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Appdata;

import java.util.List;

import org.json.JSONArray;

final class UpdateEntries2JsCallback implements Appdata.__private.IUpdateEntries2Callback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    /**
     * Read through optString, so a negative index also ends up as "-1" rather than raising an
     * exception.
     */
    final int callbackIndex;

    UpdateEntries2JsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( SimpleAPIStatus status, Error error, List<String> updatableKeys ) {
        // The list of updatable keys is the third and last value before the callback id.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) + ", " +
            JsApiTunnelHandlers.stringListToJson( updatableKeys ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
