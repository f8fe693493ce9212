package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.logging.Logger;

import org.json.JSONException;

/**
 * Reports the lifecycle of a named screen through a session of its own: each call sends one
 * event, "ActivityStart", "ActivityResume", "ActivityPause", "ActivityStop" or "ActivityRestart",
 * with the screen's name in the payload. A call that repeats the state already reported (the app
 * and the SDK's manager both hand on the same lifecycle call) sends nothing.
 */
public class AnalyticsActivity implements IAnalyticsActivity {
    private final String name;
    private final IEventReporterSession session;
    private String lastEventId;

    public AnalyticsActivity(String name, EventReporterSessionFactory factory) {
        this.name = name;
        this.session = factory.createSession(name);
    }

    @Override
    public void onStart() {
        reportTransition("ActivityStart");
    }

    @Override
    public void onResume() {
        reportTransition("ActivityResume");
    }

    @Override
    public void onPause() {
        reportTransition("ActivityPause");
    }

    @Override
    public void onStop() {
        reportTransition("ActivityStop");
    }

    public void onRestart() {
        reportTransition("ActivityRestart");
    }

    private synchronized void reportTransition(String eventId) {
        if (eventId.equals(lastEventId)) {
            return;
        }
        lastEventId = eventId;
        AnalyticsEvent event = new AnalyticsEvent(eventId);
        try {
            event.payload.put("name", name);
            session.report(event);
        } catch (JSONException e) {
            Logger.error("AnalyticsActivity", "Could not build " + eventId, e);
        } catch (IEventReporter.EventReportException e) {
            Logger.error("AnalyticsActivity", "Could not report " + eventId, e);
        }
    }
}
