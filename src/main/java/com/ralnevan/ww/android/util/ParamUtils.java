package com.ralnevan.ww.android.util;

import java.util.HashMap;
import java.util.List;

/**
 * Helpers for request and screen parameters.
 */
public final class ParamUtils {

    private ParamUtils() {
    }

    /**
     * Turns a list of parameter names and the list of their values into the parameter map that
     * the login screen takes.
     *
     * @param names the parameter names
     * @param values the values, in the order of the names
     * @return a new map from each name to its value
     */
    public static HashMap<String, String> toMap(List<String> names, List<String> values) {
        return CollectionUtils.toMap(names, values);
    }
}
