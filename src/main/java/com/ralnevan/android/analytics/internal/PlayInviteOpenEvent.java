/*
 * PlusEvent with the fixed id PLAYINVOPEN that records a caller-supplied default page under the
 * key evpl.defaultpage, while getEventPayload returns a new empty Payload on every call.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposedKey;

@ExposeAsObject
public final class PlayInviteOpenEvent extends PlusEvent {

    @ExposedKey(key = "evpl.defaultpage")
    public final String defaultPage;

    /* IAnalyticsEvent Interface Implementations */

    public PlayInviteOpenEvent(String defaultPage) {
        // The page is stored as given with no check, so a null page stays null.
        this.defaultPage = defaultPage;
    }

    @Override
    public final String getEventId() {
        return "PLAYINVOPEN";
    }

    @Override
    public final IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {

            /* stub payload object */
        };
    }
}
