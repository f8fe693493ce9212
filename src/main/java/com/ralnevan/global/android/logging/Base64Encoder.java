package com.ralnevan.global.android.logging;

import android.util.Base64;

/**
 * Encodes bytes as Base64 text, for example for a data: URL.
 */
public final class Base64Encoder {

    private Base64Encoder() {
    }

    /**
     * @param data the bytes to encode
     * @return the Base64 text on one line
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
