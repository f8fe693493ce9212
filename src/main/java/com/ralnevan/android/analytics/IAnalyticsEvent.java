package com.ralnevan.android.analytics;

/**
 * An event that an {@link IEventReporter} sends. Its getters, and the fields of its
 * implementations, are written out under the keys their ExposedKey annotations name: "evcl" (the
 * event class), "srcty" (the source type), "evid" (the event id) and "evpl" (the payload).
 */
public interface IAnalyticsEvent {

    /**
     * The data of an event, written out under "evpl" from its ExposedKey members.
     */
    interface Payload {
    }

    String getEventClass();

    String getSourceType();

    String getEventId();

    Payload getEventPayload();
}
