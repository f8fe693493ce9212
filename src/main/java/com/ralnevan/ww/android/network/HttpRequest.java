package com.ralnevan.ww.android.network;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request: method, a path relative to the client's base URL, query parameters, headers
 * and a body. A {@link NetworkClient} turns it into the request that goes on the wire through
 * {@link #getUriRequest(String)}, so the same request may be sent again, for example after a new
 * login.
 */
public class HttpRequest {

    private String method = "GET";
    private String path;
    private final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private HttpEntity body;

    /**
     * @param method GET, POST, PUT or DELETE; GET when never set
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    /**
     * @param path appended to the client's base URL, with a single slash between them; it may hold
     *             a query ("bank/debit?os=Android"). An absolute URL replaces the base URL.
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Adds a query parameter; the parameters keep the order in which they were added.
     */
    public void addQueryParam(String name, String value) {
        queryParams.add(new BasicNameValuePair(name, value));
    }

    /**
     * Sets a header of this request; it wins over a client header of the same name.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(HttpEntity body) {
        this.body = body;
    }

    public HttpEntity getBody() {
        return body;
    }

    /**
     * The full URL of this request against a base URL: the path joined to the base, then the
     * query parameters, encoded as a form (application/x-www-form-urlencoded) and appended after
     * any query that the base or path already hold.
     *
     * @param baseUrl absolute base URL, e.g. "http://bank.service.example"
     * @return the absolute URL
     */
    public String getUrl(String baseUrl) {
        String url;
        if (path == null || path.length() == 0) {
            url = baseUrl;
        } else if (path.startsWith("http://") || path.startsWith("https://")) {
            url = path;
        } else if (baseUrl.endsWith("/") && path.startsWith("/")) {
            url = baseUrl + path.substring(1);
        } else if (baseUrl.endsWith("/") || path.startsWith("/")) {
            url = baseUrl + path;
        } else {
            url = baseUrl + "/" + path;
        }
        if (!queryParams.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(queryParams, "UTF-8");
        }
        return url;
    }

    /**
     * Builds the request that goes on the wire: method, {@link #getUrl(String) URL}, this
     * request's headers and body.
     *
     * @param baseUrl absolute base URL of the client
     * @return the request; its request line reads e.g. "GET http://host/path?a=b HTTP/1.1"
     */
    public HttpUriRequest getUriRequest(String baseUrl) {
        final String requestMethod = method;
        HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return requestMethod;
            }
        };
        request.setProtocolVersion(HttpVersion.HTTP_1_1);
        request.setURI(URI.create(getUrl(baseUrl)));
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        if (body != null) {
            request.setEntity(body);
        }
        return request;
    }
}
