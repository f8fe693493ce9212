/*
 * EventWithId with the fixed id NTFYACT that holds a caller-supplied JSONObject in payload2, which
 * is annotated with the same evpl key as the payload getter.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposedKey;

import org.json.JSONObject;

@ExposeAsObject
public final class NotifyActionEvent extends EventWithId {

    @ExposedKey(key = "evpl")
    public final JSONObject payload2;

    /* Constructor */

    public NotifyActionEvent(JSONObject jsonObject) {
        super("NTFYACT");
        payload2 = jsonObject;
    }

    /* IAnalyticsEvent Interface Implementations */

    @Override
    public final IAnalyticsEvent.Payload getEventPayload() {
        // Each call returns a new empty Payload rather than the one EventWithId built.
        return new IAnalyticsEvent.Payload() {

            /* stub payload object */
        };
    }
}
