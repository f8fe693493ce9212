/*
 * Declares getting and deleting app data entries by a list of keys, and updating them from a
 * key-to-value map, with each result reported to a callback.
 */
package com.ralnevan.global.android.social.common;

import java.util.List;
import java.util.Map;

public interface AppdataApi {

    void getEntries(List<String> keys, Appdata.IGetEntriesCallback callback);

    void updateEntries(Map<String, String> changeRequest, Appdata.IUpdateEntriesCallback callback);

    void deleteEntries(List<String> keys, Appdata.IDeleteEntriesCallback callback);
}
