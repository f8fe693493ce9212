package com.ralnevan.ww.android.network.util;

import java.util.List;

/**
 * String helpers for building requests.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Joins the parts with commas, as a list-valued query parameter takes them.
     *
     * @param parts the parts, for example ["id", "name"]
     * @return the joined string, for example "id,name"
     */
    public static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
