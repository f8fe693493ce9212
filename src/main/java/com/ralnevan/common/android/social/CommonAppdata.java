/*
 * Static pass-through for reading, updating and deleting app-data key/value entries. Each method
 * hands its arguments unchanged to the matching AppDataEntries call, which reports the outcome
 * through the callback given. Reads take a user id and a list of keys and return a
 * String-to-String map. Updates send a map of entries and deletes send a key list, and both report
 * the affected keys as a list.
 */
package com.ralnevan.common.android.social;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.ww.android.network.Requester;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.AppDataEntries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@PrivateAPI
public class CommonAppdata {
    @PrivateAPI
    public static interface IGetEntriesCallback {
        public abstract void onEntries(SimpleAPIStatus status, Error error, HashMap<String, String> entries);
    }

    public static void getEntries(String userId, List<String> keys, Requester requester, String consumerKey,
            String userAgent, IGetEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        AppDataEntries.getEntries(userId, keys, requester, consumerKey, userAgent, callback);
    }

    @PrivateAPI
    public static interface IUpdateEntriesCallback {
        public abstract void onUpdated(SimpleAPIStatus status, Error error, ArrayList<String> updatedKeys);
    }

    /**
     * Adds nothing to IUpdateEntriesCallback, so deletions also arrive through onUpdated with the
     * list of keys.
     */
    @PrivateAPI
    public static interface IDeleteEntriesCallback extends IUpdateEntriesCallback {
    }

    /**
     * Unlike getEntries, no user id is passed. The declared checked exceptions must cover those of
     * the AppDataEntries call, so they have to stay in step with it.
     */
    public static void updateEntries(Map<String, String> entries, Requester requester, String consumerKey,
            String userAgent, IUpdateEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        AppDataEntries.updateEntries(entries, requester, consumerKey, userAgent, callback);
    }

    public static void deleteEntries(List<String> keys, Requester requester, String consumerKey,
            String userAgent, IDeleteEntriesCallback callback) throws InvalidParameterException,
            InvalidCredentialsConfigurationException {
        AppDataEntries.deleteEntries(keys, requester, consumerKey, userAgent, callback);
    }
}
