package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposedKey;

import org.json.JSONObject;

/**
 * An SDK event with a name and a JSON payload, written out under "evpl". Class "PLUS" and source
 * "PC" come from PlusEvent through EventWithId.
 */
@ExposeAsObject
public class AnalyticsEvent extends EventWithId {

    /**
     * Subclasses replace it with their data.
     */
    @ExposedKey(key = "evpl")
    protected JSONObject payload = new JSONObject();

    public AnalyticsEvent(String name) {
        super(name);
    }

    /**
     * Not exposed: the JSON payload above takes its place.
     */
    @Override
    public IAnalyticsEvent.Payload getEventPayload() {
        return super.getEventPayload();
    }
}
