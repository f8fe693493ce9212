/*
 * Holds form fields in an in-memory list and encodes them into a URL-encoded UTF-8 body each time
 * the length, content or written bytes are asked for. Fields added before sending are therefore
 * always included, and the body can be read more than once.
 */
package com.ralnevan.ww.android.network.util;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A form body (application/x-www-form-urlencoded, UTF-8) whose fields may be added until the
 * request is sent. Its fields are part of an OAuth 1.0 signature.
 */
public class RequestBody extends AbstractHttpEntity {

    /**
     * Kept in insertion order, which is the order of the fields in the encoded body; getParams
     * returns this same list, so changes made through it show up in the body.
     */
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();

    public RequestBody() {
        setContentType("application/x-www-form-urlencoded; charset=UTF-8");
    }

    /**
     * Sets a field, replacing any field of that name.
     */
    public void put(String name, String value) {
        // Removes every field of that name, so [a=1, b=2, a=3] with put("a", "4") becomes [b=2,
        // a=4]; the replaced field moves to the end.
        for (Iterator<NameValuePair> it = params.iterator(); it.hasNext();) {
            if (it.next().getName().equals(name)) {
                it.remove();
            }
        }
        add(name, value);
    }

    /**
     * Adds a field; a name may repeat.
     */
    public void add(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    private byte[] bytes() {
        try {
            // Percent-encodes names and values as UTF-8 and joins them as name=value pairs with &,
            // which leaves only ASCII characters to convert.
            return URLEncodedUtils.format(params, "UTF-8").getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() {
        return bytes().length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(bytes());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes());
        out.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }
}
