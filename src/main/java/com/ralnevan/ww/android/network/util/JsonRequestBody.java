package com.ralnevan.ww.android.network.util;

import java.io.UnsupportedEncodingException;

/**
 * A JSON body; the same as {@link JsonEntity}.
 */
public class JsonRequestBody extends JsonEntity {

    public JsonRequestBody(String json) throws UnsupportedEncodingException {
        super(json);
    }
}
