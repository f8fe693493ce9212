/*
 * Wraps a string as an Apache HttpClient entity whose bytes are its UTF-8 encoding, labeled as
 * plain UTF-8 text.
 */
package com.ralnevan.ww.android.network.util;

import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;

/**
 * A text body, sent as UTF-8 (text/plain).
 */
public class StringRequestBody extends StringEntity {

    public StringRequestBody(String text) throws UnsupportedEncodingException {
        super(text, "UTF-8");
        setContentType("text/plain; charset=UTF-8");
    }
}
