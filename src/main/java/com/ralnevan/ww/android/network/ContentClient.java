package com.ralnevan.ww.android.network;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * A client for public content, such as configuration files: no credentials, no Authorization
 * header, its own cookies. A request's path is joined to the content URL, or replaces it when the
 * path is an absolute URL.
 */
public class ContentClient extends DefaultNetworkClient {

    public ContentClient() {
        super(null, new BasicCookieStore(), null, null, null, null, null);
    }

    /**
     * @param contentUrl the base URL of the content
     */
    public void setContentUrl(String contentUrl) {
        setUrl(contentUrl);
    }
}
