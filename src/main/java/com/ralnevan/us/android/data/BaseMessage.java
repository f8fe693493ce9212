package com.ralnevan.us.android.data;

import org.json.JSONObject;

/**
 * A message that waits in the message queue until USMessageQueueShard shows it as an alert with
 * its title and text (keys "title" and "text"; missing keys read as empty text).
 */
public abstract class BaseMessage {

    private final String title;

    private final String text;

    protected BaseMessage(final JSONObject json) {
        title = json.optString("title", "");
        text = json.optString("text", "");
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
