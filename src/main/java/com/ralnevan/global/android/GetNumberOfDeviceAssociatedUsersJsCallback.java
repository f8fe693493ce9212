/*
 * Hands the device-associated users lookup to script code. The status, the error and a devices
 * JSONObject become the three parameterValues, tagged with the callback id read from callbackIds.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetNumberOfDeviceAssociatedUsersJsCallback implements Auth.__private.IGetNumberOfDeviceAssociatedUsersCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    /**
     * Index into callbackIds chosen by whoever builds this object. It is not range-checked here,
     * and an out-of-range value falls back to "-1" when the message is built.
     */
    final int callbackIndex;

    GetNumberOfDeviceAssociatedUsersJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( SimpleAPIStatus status, Error error, JSONObject devices ) {
        evaluator.evaluateScript( "{\"parameterValues\": [" +
                              JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
                              JsApiTunnelHandlers.errorToJson( error ) + ", " +
                              JsApiTunnelHandlers.jsonObjectToString( devices ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
