/*
 * Queries a user's block list over HTTP and reports the results through callbacks. checkBlacklist
 * either fetches a page of blocked target ids or, given a target id, looks up that single entry.
 * It turns both reply shapes into a list of id strings plus paging values. isBlockedUser asks
 * about one target through a URL template and treats a targetId field in the reply as blocked.
 * Both methods catch connection-creation failures and report them through the callback instead of
 * throwing.
 */
package com.ralnevan.ww.android.social;

import com.ralnevan.common.android.social.CommonBlacklist;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.ConnectionFactory;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.JsonResponseListener;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Blacklist2 {
    
    /**
     * count and offset use -1 to mean "not set", and they are sent only in the list form, as count
     * and start. When targetId is non-null both are ignored. For example, targetId null, count 20
     * and offset -1 send only count=20.
     */
    public static void checkBlacklist(String userId, String targetId, int count, int offset,
            ConnectionFactory conn, String secret, String appId, final CommonBlacklist.ICheckBlacklistCallback callback) {
        NetworkClient netConn;
        
        try {
            netConn = conn.createConnection(1);
        } catch (InvalidCredentialsConfigurationException e) {
            // A connection that cannot be created is reported as RALNEVAN_NOT_INITIALIZED, with 0
            // for both paging values.
            Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onBlacklist(SimpleAPIStatus.error, error, null, 0, 0);
            return;
        }
        
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        String url = NetworkUtils.getBlacklistUrl(secret, appId, userId);
        if (targetId != null) {
            // Appending the target id asks for one entry. That reply carries targetId at the top
            // level rather than inside an "entry" array, and onSuccess handles both shapes.
            url = url + "/" + targetId;
        } else {
            if (count != -1) {
                request.addQueryParam("count", Integer.toString(count));
            }
            if (offset != -1) {
                request.addQueryParam("start", Integer.toString(offset));
            }
        }
        Logger.debug("WWBlacklist", "checkBlacklist url:" + url);
        netConn.setUrl(url);
        netConn.send(request, new JsonResponseListener() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger.debug("RalnevanJsonHttpResponseHandler", "checkBlacklist response from server:" + response);
                ArrayList<String> blacklists = new ArrayList<String>();
                JSONArray entries = null;
                // Parsing is lenient here. An "entry" value that is not an array is logged and
                // gives an empty list, and any index whose read throws JSONException is skipped
                // instead of failing the call.
                if (response.has("entry")) {
                    try {
                        entries = response.getJSONArray("entry");
                    } catch (JSONException e) {
                        Logger.error("RalnevanJsonHttpResponseHandler", "checkBlacklist parsing error", e);
                    }
                    if (entries != null) {
                        for (int i = 0; i < entries.length(); ++i) {
                            JSONObject item = null;
                            try {
                                item = (JSONObject) entries.get(i);
                            } catch (JSONException e) {
                                continue;
                            }
                            if (item.has("targetId")) {
                                // optInt yields 0 when targetId is not numeric, so such an entry
                                // appears as "0". Ids become strings by concatenation, so 42
                                // becomes "42".
                                blacklists.add("" + item.optInt("targetId"));
                            }
                        }
                    }
                } else if (response.has("targetId")) {
                    blacklists.add("" + response.optInt("targetId"));
                }

                // When the reply omits them, both paging values default to 1. Both error paths
                // report 0 and 0 instead.
                callback.onBlacklist(SimpleAPIStatus.success, null, blacklists,
                        response.optInt("startIndex", 1),
                        response.optInt("itemsPerPage", 1));
            }

            @Override
            public void onFailure(Error error, JSONObject response) {
                Logger.error("RalnevanJsonHttpResponseHandler", "get blacklist request failure", error);
                callback.onBlacklist(SimpleAPIStatus.error, error, null, 0, 0);
            }
        });
    }

    /**
     * targetId must be non-null, because String.replace rejects a null replacement and would throw
     * before any request is sent.
     */
    public static void isBlockedUser(String userId, final String targetId,
            ConnectionFactory conn, String secret, String appId, final CommonBlacklist.IIsBlockedUserCallback callback) {
        NetworkClient netConn;
        try {
            netConn = conn.createConnection(1);
        } catch (InvalidCredentialsConfigurationException e) {
            Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED, e);
            callback.onBlockedResult(SimpleAPIStatus.error, error, false);
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        String url = NetworkUtils.getBlockedUserUrl(secret, appId, userId);
        // the url template carries a placeholder for the target user
        url = url.replace("@targetUserId", targetId);
        netConn.setUrl(url);
        Logger.debug("WWBlacklist", "isBlockedUser url:" + url);
        netConn.send(request, new JsonResponseListener() {

            @Override
            public void onSuccess(JSONObject response) {
                Logger.debug("RalnevanJsonHttpResponseHandler", "isBlockedUser response from server:" + response);
                boolean blocked = false;
                // Any reply that holds targetId counts as blocked. A reply without it, or a null
                // reply, reports success with false.
                if (response != null && response.has("targetId")) {
                    blocked = true;
                }
                callback.onBlockedResult(SimpleAPIStatus.success, null, blocked);
            }

            @Override
            public void onFailure(Error error, JSONObject response) {
                Logger.error("RalnevanJsonHttpResponseHandler", "isBlockedUser failure", error);
                // On failure the flag is false alongside the error, so callers need to check the
                // status before reading the flag.
                callback.onBlockedResult(SimpleAPIStatus.error, error, false);
            }
        });
        
    }
}
