/*
 * Concrete PlusEvent whose event id is fixed at construction and whose payload starts as an empty
 * anonymous Payload. The id and payload getters are annotated with the keys evid and evpl, while
 * class and source type come from PlusEvent.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposedKey;

public class EventWithId extends PlusEvent {

    final String eventId;

    IAnalyticsEvent.Payload payload;

    /* Constructor */

    public EventWithId(final String id) {
        eventId = id;
        payload = new IAnalyticsEvent.Payload() {
        };
    }

    /* Interface Implementations */

    @Override
    @ExposedKey(key = "evid")
    public String getEventId() {
        return eventId;
    }

    @Override
    @ExposedKey(key = "evpl")
    public IAnalyticsEvent.Payload getEventPayload() {
        return payload;
    }
}
