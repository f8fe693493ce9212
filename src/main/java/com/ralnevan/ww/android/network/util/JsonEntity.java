package com.ralnevan.ww.android.network.util;

import org.apache.http.entity.StringEntity;

import java.io.UnsupportedEncodingException;

/**
 * A JSON body, sent as UTF-8 (application/json).
 */
public class JsonEntity extends StringEntity {

    /**
     * @param json the JSON text, e.g. JSONObject.toString()
     */
    public JsonEntity(String json) throws UnsupportedEncodingException {
        super(json, "UTF-8");
        setContentType("application/json; charset=UTF-8");
    }
}
