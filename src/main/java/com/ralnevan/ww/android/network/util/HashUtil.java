package com.ralnevan.ww.android.network.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way hashes of identifiers.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /**
     * @param value text to hash, e.g. a MAC address
     * @return the SHA-1 hash of the UTF-8 bytes, as 40 lower-case hex digits
     */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
