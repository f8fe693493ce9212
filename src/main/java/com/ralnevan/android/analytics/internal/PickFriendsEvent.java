/*
 * PlusUiEvent carrying a caller-supplied id and a count of friends picked, annotated with the keys
 * evid and evpl.numFriendsPicked. Its getters return the stored id and a fresh empty Payload on
 * each call.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposedKey;

public final class PickFriendsEvent extends PlusUiEvent {

    @ExposedKey(key = "evid")
    public final String eventId;

    @ExposedKey(key = "evpl.numFriendsPicked")
    public final int numFriendsPicked;

    /* Constructor */

    public PickFriendsEvent(String id) {
        eventId = id;
        // The one-argument form records a count of zero.
        numFriendsPicked = 0;
    }


    public PickFriendsEvent(String id, int numFriendsPicked) {
        eventId = id;
        this.numFriendsPicked = numFriendsPicked;
    }

    /* IAnalyticsEvent Interface Implementations */

    @Override
    public final String getEventId() {
        return eventId;
    }

    @Override
    public final IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {

            /* stub payload object */
        };
    }
}
