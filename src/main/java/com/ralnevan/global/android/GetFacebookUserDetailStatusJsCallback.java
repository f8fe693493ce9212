/*
 * Delivers a Facebook user-detail lookup to script code. The guest-user status, the error and the
 * detail JSONObject are serialized in that order into parameterValues, and the message carries the
 * callback id found at callbackIndex.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.common.Auth;

import org.json.JSONArray;
import org.json.JSONObject;

final class GetFacebookUserDetailStatusJsCallback implements Auth.IGetFacebookUserDetailStatusCallback {
    final ScriptEvaluator evaluator;
    /**
     * Ids of pending script callbacks; this object only reads from the array.
     */
    final JSONArray callbackIds;
    final int callbackIndex;

    GetFacebookUserDetailStatusJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    /**
     * The status is RalnevanFacebookGuestUserStatus, not SimpleAPIStatus, so it needs
     * facebookGuestUserStatusToString to serialize it.
     */
    @Override
    public void onComplete( Ralnevan.__private.RalnevanFacebookGuestUserStatus status, Error error, JSONObject userDetailStatus ) {
        // An index past the end of callbackIds, such as 3 for a two-entry array, yields "-1" as
        // the callback id.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.facebookGuestUserStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) + ", " +
            JsApiTunnelHandlers.jsonObjectToString( userDetailStatus ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
