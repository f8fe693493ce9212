/*
 * Adapts the app-data store to the SDK's public Appdata callbacks. Loading the class registers one
 * instance as the Appdata delegate. Each of the three methods follows the same path: refuse with
 * an invalid-session error if the SDK is not initialized, otherwise call the matching
 * CommonAppdata operation with a fresh default connection, the configured app id and the app key.
 * The CommonAppdata result is relayed unchanged to the caller's callback. The two checked
 * exceptions become logged errors delivered through the same callback with null data, so callers
 * always hear back through the callback and never through a thrown checked exception.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.social.CommonAppdata;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppdataApiImpl extends CommonAPIBase implements AppdataApi {

    /**
     * Tag passed to Logger for every error logged by the three operations below.
     */
    private static String logTag = "Appdata";

    static {
        // Runs once, when the class is loaded, so the delegate exists as soon as anything loads
        // this class.
        Appdata.setDelegate(new AppdataApiImpl());
    }

    @Override
    public void getEntries(List<String> dataKeys, final Appdata.IGetEntriesCallback callback) {
        // Checked before the session is read. An uninitialized SDK gets an invalid-session error
        // with null data rather than failing inside RalnevanState.getSession().
        if (!__private.isRalnevanInitialized()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            callback.onComplete(SimpleAPIStatus.error, error, null);
            return;
        }
        // Read before the try, so a missing session or user surfaces as an unchecked exception
        // here, not as a callback error; only getEntries needs the gamer id.
        String gamerId = RalnevanState.getSession().getUser().getId();

        try {
            // The anonymous adapter only changes the callback type; status, error and the
            // key-to-value map pass through unchanged.
            CommonAppdata.getEntries(gamerId, dataKeys, RalnevanState.createDefaultConnection(), RalnevanState.getConfig().getAppId(),
                    Ralnevan.getInstance().getAppKey(), new CommonAppdata.IGetEntriesCallback() {
                        @Override
                        public void onEntries(SimpleAPIStatus apiStatus, Error error, HashMap<String, String> dataMap) {
                            callback.onComplete(apiStatus, error, dataMap);
                        }
                    });
        } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            Logger.error(logTag, error.getDescription(), error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        } catch (InvalidCredentialsConfigurationException e) {
            Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            Logger.error(logTag, error.getDescription(), error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
    }

    @Override
    public void updateEntries(Map<String, String> updateDataMap, final Appdata.IUpdateEntriesCallback callback) {
        // Same guard as getEntries; this operation needs no session user, only an initialized SDK.
        if (!__private.isRalnevanInitialized()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            callback.onComplete(SimpleAPIStatus.error, error, null);
            return;
        }

        try {
            // On success, the callback receives the list of keys CommonAppdata reports as updated.
            CommonAppdata.updateEntries(updateDataMap, RalnevanState.createDefaultConnection(), RalnevanState.getConfig().getAppId(),
                    Ralnevan.getInstance().getAppKey(), new CommonAppdata.IUpdateEntriesCallback() {
                        @Override
                        public void onUpdated(SimpleAPIStatus apiStatus, Error error, ArrayList<String> updatedKeys) {
                            callback.onComplete(apiStatus, error, updatedKeys);
                        }
                    });
        } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            Logger.error(logTag, error.getDescription(), error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        } catch (InvalidCredentialsConfigurationException e) {
            Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            Logger.error(logTag, error.getDescription(), error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
    }

    @Override
    public void deleteEntries(List<String> removeKeyList, final Appdata.IDeleteEntriesCallback callback) {
        // Same guard and error shape as the other two operations, so callers can handle all three
        // alike.
        if (!__private.isRalnevanInitialized()) {
            Error error = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
            callback.onComplete(SimpleAPIStatus.error, error, null);
            return;
        }

        try {
            // The CommonAppdata callback method is named onUpdated, but here it carries the
            // deleted keys, which are forwarded as-is.
            CommonAppdata.deleteEntries(removeKeyList, RalnevanState.createDefaultConnection(), RalnevanState.getConfig().getAppId(),
                    Ralnevan.getInstance().getAppKey(), new CommonAppdata.IDeleteEntriesCallback() {
                        @Override
                        public void onUpdated(SimpleAPIStatus apiStatus, Error error, ArrayList<String> deletedKeys) {
                            callback.onComplete(apiStatus, error, deletedKeys);
                        }
                    });
        } catch (InvalidParameterException e) {
            Error error = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            Logger.error(logTag, error.getDescription(), error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        } catch (InvalidCredentialsConfigurationException e) {
            Error error = new Error(ErrorMap.RALNEVAN_NOT_INITIALIZED);
            Logger.error(logTag, error.getDescription(), error);
            callback.onComplete(SimpleAPIStatus.error, error, null);
        }
    }
}
