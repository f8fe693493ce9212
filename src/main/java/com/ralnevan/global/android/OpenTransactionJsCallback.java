/*
 * Reports an opened bank transaction to script code. The status, the error and the Transaction,
 * converted by transactionToJson, form the parameterValues, and the callback id comes from
 * callbackIds at callbackIndex.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

import org.json.JSONArray;

final class OpenTransactionJsCallback implements Debit.IOpenTransactionCallback {
    final ScriptEvaluator evaluator;
    final JSONArray callbackIds;
    /**
     * Fixed at construction, so this object reports to exactly one index of callbackIds.
     */
    final int callbackIndex;

    OpenTransactionJsCallback( ScriptEvaluator evaluator, JSONArray callbackIds, int callbackIndex ) {
        this.evaluator = evaluator;
        this.callbackIds = callbackIds;
        this.callbackIndex = callbackIndex;
    }

    @Override
    public void onComplete( SimpleAPIStatus status, Error error, Transaction transaction ) {
        // A missing entry at callbackIndex gives "-1" as the id instead of throwing, because
        // optString is called with a fallback.
        evaluator.evaluateScript( "{\"parameterValues\": [" +
                              JsApiTunnelHandlers.simpleAPIStatusToString( status ) + ", " +
                              JsApiTunnelHandlers.errorToJson( error ) + ", " +
                              JsApiTunnelHandlers.transactionToJson( transaction ) +
                "],\"callback\": \"" + callbackIds.optString( callbackIndex, "-1" ) + "\"}" );
    }
}
