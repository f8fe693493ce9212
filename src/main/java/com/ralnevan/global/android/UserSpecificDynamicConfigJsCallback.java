/*
 * Delivers a user-specific dynamic configuration to script code. The status, the error and the
 * configuration JSONObject become three parameterValues, sent with the callback id read from
 * callbackIds.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.AB;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the AB callback for user-specific configuration, so it can be passed wherever that
 * callback type is expected.
 */
final class UserSpecificDynamicConfigJsCallback implements AB.IGetUserSpecificDynamicConfigurationCallback{
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    UserSpecificDynamicConfigJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }
    
    @Override
    public void onComplete( SimpleAPIStatus status, Error error, JSONObject configuration ) {
        // With callbackIds ["cfg"] and callbackIndex 0 the message ends in "callback": "cfg"; with
        // index 1 it ends in "-1".
        evaluator.evaluateScript( "{\"parameterValues\": [" +
                                  JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
                                  JsApiTunnelHandlers.errorToJson( error ) + ", " +
                                  JsApiTunnelHandlers.jsonObjectToString( configuration ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
