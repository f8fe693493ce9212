package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IEventReporter;

/**
 * A reporter for one named session, made by {@link EventReporterSessionFactory}.
 */
public interface IEventReporterSession extends IEventReporter {

    /**
     * Reports an event that has only an id.
     */
    void recordEvent(String eventId) throws IEventReporter.EventReportException;

    /**
     * The path that names this session, "name/id"; network requests carry it so the server can
     * tie them to the session's events.
     */
    String getPathToEvent();

    /**
     * Sends again the events that could not be sent.
     */
    void retryFailedRequests() throws IEventReporter.EventReportException;
}
