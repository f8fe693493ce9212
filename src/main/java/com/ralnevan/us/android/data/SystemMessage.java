package com.ralnevan.us.android.data;

import org.json.JSONObject;

/**
 * A message from the platform, shown after login, e.g.
 * {"title": "News", "text": "...", "link_url": "http://...", "link_type": "web"}. An empty
 * link_url (also when missing) means the message has no link.
 */
public class SystemMessage extends BaseMessage {

    private final String linkUrl;

    private final String linkType;

    public SystemMessage(final JSONObject json) {
        super(json);
        linkUrl = json.optString("link_url", "");
        linkType = json.optString("link_type", "");
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getLinkType() {
        return linkType;
    }
}
