/*
 * Accepts script text for evaluation; every JsCallback class in this package delivers its result
 * through evaluateScript.
 */
package com.ralnevan.global.android;

public interface ScriptEvaluator {
    void evaluateScript( String javascript );
    void evaluateScriptWithFlag( String javascript, boolean shouldSkipJsApiTunnel );
}
