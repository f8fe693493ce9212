/*
 * Reports a finished user upgrade to script code as a two-value message built from a
 * CancelableAPIStatus and an error, tagged with the caller's callback id.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.common.Auth;

import org.json.JSONArray;

final class ExecuteUserUpgradeJsCallback implements Auth.IExecuteUserUpgradeCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    final int callbackIndex;

    ExecuteUserUpgradeJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( CancelableAPIStatus status, Error error ) {
        // The status is a CancelableAPIStatus, so it goes through cancelableAPIStatusToString
        // rather than the helper that the SimpleAPIStatus callbacks use.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
            JsApiTunnelHandlers.cancelableAPIStatusToString( status ) + ", " +
            JsApiTunnelHandlers.errorToJson( error ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
