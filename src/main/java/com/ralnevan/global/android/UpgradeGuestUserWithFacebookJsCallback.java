/*
 * Reports a Facebook-based guest-user upgrade to script code, serializing the status and the error
 * into parameterValues and naming the callback id at callbackIndex.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.common.Auth;

import org.json.JSONArray;

final class UpgradeGuestUserWithFacebookJsCallback implements Auth.IUpgradeGuestUserWithFacebookCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    /**
     * Index of this request's id in callbackIds; it is set once because the field is final.
     */
    final int callbackIndex;

    UpgradeGuestUserWithFacebookJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( SimpleAPIStatus status, Error error ) {
        // If callbackIds holds a number at that index, optString converts it to text, so 5 is
        // written as "5".
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
