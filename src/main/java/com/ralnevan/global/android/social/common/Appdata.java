package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Public facade: every call is forwarded to the delegate installed through setDelegate.
 */
@PublicAPI
public class Appdata {

    private static String logTag = Appdata.class.getSimpleName();

    static {
        // Class.forName initializes the named class, so its static initializer runs at most once
        // however often this is reached.
        loadImplementation();
    }

    /**
     * A missing class is only logged, not rethrown; unless setDelegate is called elsewhere, later
     * calls then fail.
     */
    static void loadImplementation() {
        try {
            Class.forName("com.ralnevan.global.android.social.common.AppdataApiImpl");
        } catch (ClassNotFoundException e) {
            Logger.error(logTag, "Not implemented", e);
        }
    }

    /**
     * Null until setDelegate runs; the public methods dereference it without a check and throw
     * NullPointerException while it is null.
     */
    private static AppdataApi delegate;

    static void setDelegate(AppdataApi del) {
        Appdata.delegate = del;
    }

    /**
     * Fetches a set of key/value entries
     *
     * @param keys       - the keys to be fetched.
     * @param onComplete - callback interface
     */
    public static void getEntries(List<String> keys, IGetEntriesCallback onComplete) {
        Appdata.delegate.getEntries(keys, onComplete);
    }

    /**
     * Updates a set of key/value entries
     *
     * @param entries    - a Map containing all the keys of the entries to be updated with their new values.
     * @param onComplete - callback interface.
     */
    public static void updateEntries(Map<String, String> entries, IUpdateEntriesCallback onComplete) {
        Appdata.delegate.updateEntries(entries, onComplete);
    }

    /**
     * Removes a set of key/value entries.
     *
     * @param keys       - a List containing all the keys to remove
     * @param onComplete - callback interface
     */
    public static void deleteEntries(List<String> keys, IDeleteEntriesCallback onComplete) {
        Appdata.delegate.deleteEntries(keys, onComplete);
    }

    /**
     * Callback interface to getEntries method
     *
     */
    @PublicAPI
    public static interface IGetEntriesCallback {

        /**
         * onComplete handler method
         *
         * @param status - indicates if the operation was a "success" or an "error"
         * @param e - if an error ocurred, provides information about
         * @param result - contains the fetched entries as a {@link java.util.Map}
         */
        public void onComplete(SimpleAPIStatus status, Error e, Map<String, String> result);
    }

    /**
     * Callback interface to updateEntries method.
     */
    @PublicAPI
    public static interface IUpdateEntriesCallback {

        /**
         * onComplete handler method.
         *
         * @param status - indicates if the operation was a "success" or an "error"
         * @param e - if an error ocurred, provides information about
         * @param result - contains the updated keys as a {@link java.util.List}
         */
        public void onComplete(SimpleAPIStatus status, Error e, List<String> result);
    }

    /**
     * Callback interface to deleteEntries method.
     */
    @PublicAPI
    public static interface IDeleteEntriesCallback {

        /**
         * onComplete handler method.
         *
         * @param status - indicates if the operation was a "success" or an "error"
         * @param e - if an error ocurred, provides information about
         * @param result - contains the removed keys as a {@link java.util.List}
         */
        public void onComplete(SimpleAPIStatus status, Error e, List<String> result);
    }

    @PrivateAPI
    public static class __private {

        static {
            // Touching the nested class does not initialize Appdata, so the load is triggered here
            // as well.
            loadImplementation();
        }

        /**
         * Updates a set of key/value entries
         *
         * @param keys     - a List containing all the keys of the entries to be updated with their new values.
         * @param values   - a List containing all the values to be updated.
         * @param callback - callback interface.
         */
        public static void updateEntriesFromLists(List<String> keys, List<String> values, final IUpdateEntries2Callback callback) {

            // Converts the parallel lists into the map form that updateEntries takes.
            Map<String, String> updateMap = CollectionUtils.toMap(keys, values);

            // IUpdateEntries2Callback is not a subtype of IUpdateEntriesCallback, so this adapter
            // only forwards the three arguments.
            Appdata.updateEntries(updateMap, new IUpdateEntriesCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error e, List<String> result) {
                    callback.onComplete(status, e, result);
                }
            });
        }

        /**
         * Fetches a set of key/value entries
         *
         * @param keys     - the keys to be fetched.
         * @param callback - callback interface.
         */
        public static void getEntriesAsLists(List<String> keys, final IGetEntriesAsListsCallback callback) {

            Appdata.getEntries(keys, new IGetEntriesCallback() {
                @Override
                public void onComplete(SimpleAPIStatus status, Error e, Map<String, String> result) {
                    // Only error and success are handled; any other status calls no callback at
                    // all.
                    switch (status) {
                        case error:
                            // On error both lists are null.
                            callback.onComplete(status, e, null, null);
                            break;
                        case success:
                            // A success with a null map throws NullPointerException here.
                            int size = result.size();
                            List<String> resultKeys = new ArrayList<String>(size);
                            List<String> resultValues = new ArrayList<String>(size);
                            Set<Entry<String, String>> entrySet = result.entrySet();
                            // Both lists are filled in one pass, so keys.get(i) pairs with
                            // values.get(i); for {"a":"1","b":"2"} that gives [a,b] and [1,2] in
                            // the map's iteration order.
                            for (Entry<String, String> temp : entrySet) {
                                resultKeys.add(temp.getKey());
                                resultValues.add(temp.getValue());
                            }
                            callback.onComplete(status, e, resultKeys, resultValues);
                            break;
                    }
                }
            });
        }
        
        /**
         * Callback interface to updateEntries method.
         */
        @PrivateAPI
        public static interface IUpdateEntries2Callback {

            /**
             * onComplete handler method.
             *
             * @param status - indicates if the operation was a "success" or an "error"
             * @param e - if an error ocurred, provides information about
             * @param result - contains the updated keys as a {@link java.util.List}
             */
            public void onComplete(SimpleAPIStatus status, Error e, List<String> result);
        }
        
        /**
         * The keys and values lists it receives are index-aligned.
         */
        @PrivateAPI
        public static interface IGetEntriesAsListsCallback {

            /**
             * onComplete handler method
             *
             * @param status - indicates if the operation was a "success" or an "error"
             * @param e      - if an error ocurred, provides information about
             * @param keys   - contains the fetched keys as a {@link java.util.List}
             * @param values - contains the fetched values as a {@link java.util.List}
             */
            public void onComplete(SimpleAPIStatus status, Error e, List<String> keys, List<String> values);
        }
    }
}
