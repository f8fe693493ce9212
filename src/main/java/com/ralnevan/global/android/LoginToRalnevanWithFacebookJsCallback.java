/*
 * Reports a Facebook login attempt to script code through a ScriptEvaluator. It sends a
 * RalnevanFacebookLoginStatus, the error and a login-status JSONObject as three parameterValues,
 * along with the stored callback id.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoginToRalnevanWithFacebookJsCallback implements Ralnevan.__private.ILoginToRalnevanWithFacebookCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    /**
     * Which entry of callbackIds belongs to this login request.
     */
    final int callbackIndex;

    LoginToRalnevanWithFacebookJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    /**
     * RalnevanFacebookLoginStatus is converted by facebookLoginStatusToString rather than the
     * simple-status helper.
     */
    @Override
    public void onResult( Ralnevan.__private.RalnevanFacebookLoginStatus status, Error error, JSONObject loginStatus ) {
        // The parts are joined in the order status, error, loginStatus; reordering them changes
        // the position at which script code receives each value.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.facebookLoginStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) + ", " +
            JsApiTunnelHandlers.jsonObjectToString( loginStatus ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
