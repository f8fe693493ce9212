package com.ralnevan.android.analytics;

/**
 * Sends analytics events to the platform server.
 */
public interface IEventReporter {

    /**
     * Thrown when an event cannot be reported.
     */
    class EventReportException extends Exception {
        private static final long serialVersionUID = 1L;

        public EventReportException(String message) {
            super(message);
        }

        public EventReportException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Queues the event for sending. It throws when the event cannot be written out.
     */
    void report(IAnalyticsEvent event) throws EventReportException;
}
