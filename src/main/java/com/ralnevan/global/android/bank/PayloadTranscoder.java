/*
 * Builds and parses a small JSON payload that carries a store visit ID and a bank credit item,
 * plus the current user's id when one is available. makePayload writes the visit ID under "s", the
 * item's JSON under "i" and the user id under "userid". decodePayload reads back "s" and "i" and
 * accepts either raw text or an already parsed object. Failures never propagate to the caller:
 * encoding errors are logged and the partly filled object is returned, while decoding errors
 * collapse to a DecodedPayload holding only the visit ID, or an empty string.
 */
package com.ralnevan.global.android.bank;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.global.android.logging.DecodedPayload;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;

public class PayloadTranscoder implements Serializable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Creates a JSON encoding of a bank item and a store visit ID.
     * 
     * @param  storeVisitId
     * @param  item
     * @return a JSON-encoded representation of storeVisitId and item.
     */
    public JSONObject makePayload(String storeVisitId, BankCreditItem item) {
        Logger.debug("PayloadTranscoder", "makePayload: storeVisitId=" + storeVisitId);
        JSONObject payload = new JSONObject();
        // A JSONException from either put is caught below, so the returned object keeps whatever
        // keys were written before the failure, possibly none.
        try {
            payload.put("s", storeVisitId);
            payload.put("i", item.toJSON(true, 190));

            // A missing session or current user raises a NullPointerException that is caught here,
            // so the payload is still returned with "s" and "i" but without "userid".
            try {
                payload.put("userid", RalnevanState.getSession().getCurrentUser().getId());
            }
            catch (NullPointerException npe) {
                Logger.error("PayloadTranscoder", "NullPointerException in makePayload: ", npe);
            }
        }
        catch (JSONException e) {
            Logger.error("PayloadTranscoder", "JSONException in makePayload: ", e);
        }
        Logger.debug("PayloadTranscoder", "makePayload: " + payload);
        return payload;
    }
    
    /**
     * Parses the result of makePayload
     * 
     * @param payload
     * @return a fresh DecodedPayload object. 
     */
    public DecodedPayload<String, BankCreditItem> decodePayload(String payload) {
        // A null input takes the same fallback as unparseable text below: a DecodedPayload built
        // from the empty string.
        if (payload == null) {
            return DecodedPayload.of("");
        }
        
        try {
            return decodePayload(new JSONObject(payload));
        }
        catch (JSONException e) {
            return DecodedPayload.of("");
        }
    }
    
    /**
     * Parses the result of makePayload
     * 
     * @param payload
     * @return a fresh DecodedPayload object. 
     */

    public DecodedPayload<String, BankCreditItem> decodePayload(JSONObject payload) {
        Logger.debug("PayloadTranscoder", "decodePayload: " + payload);
        BankCreditItem item = null;
        String storeVisitId = null;
        try {
            // The item is parsed before the visit ID, so a missing or malformed "i" skips reading
            // "s" here and goes straight to the fallback.
            JSONObject itemJson = payload.getJSONObject("i");
            item = new BankCreditItem(itemJson, true);
            storeVisitId = payload.getString("s");
        }
        catch (JSONException e) {
            Logger.error("PayloadTranscoder", "JSONException in decodePayload: ", e);
            // optString yields an empty string when "s" is absent. For example, {"s":"v1"} with no
            // "i" gives DecodedPayload.of("v1"), and {} gives DecodedPayload.of("").
            return DecodedPayload.of(payload.optString("s"));
        }
        return new DecodedPayload<String, BankCreditItem>(storeVisitId, item);
    }
}
