/*
 * Returns service variant data to script code. The status, error and variants JSONObject are
 * serialized and sent as one message together with the callback id for this request.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.AB;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetServiceVariantsJsCallback implements AB.IGetServiceVariantsCallback{
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    GetServiceVariantsJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }
    
    @Override
    public void onComplete( SimpleAPIStatus status, Error error, JSONObject variants ) {
        // The fields are final and set once in the constructor, so every onComplete call on this
        // object reports to the same callback id.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
                                  JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
                                  JsApiTunnelHandlers.errorToJson( error ) + ", " +
                                  JsApiTunnelHandlers.jsonObjectToString( variants ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
