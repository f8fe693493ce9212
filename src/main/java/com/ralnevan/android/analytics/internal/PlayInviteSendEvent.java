/*
 * PlusEvent with the fixed id PLAYINVINVITE that records a channel, a campaign id and a reward
 * code, each annotated with a key under evpl, while getEventPayload returns a new empty Payload on
 * every call.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposedKey;

@ExposeAsObject
public final class PlayInviteSendEvent extends PlusEvent {

    @ExposedKey(key = "evpl.channel")
    public final String channel;

    @ExposedKey(key = "evpl.campaignId")
    public final String campaignId;

    @ExposedKey(key = "evpl.rewardCode")
    public final String rewardCode;

    /* IAnalyticsEvent Interface Implementations */

    public PlayInviteSendEvent(String channel, String campaignId, String rewardCode) {
        // Arguments are stored as given, and all three are strings, so a swapped argument order
        // still compiles.
        this.channel = channel;
        this.campaignId = campaignId;
        this.rewardCode = rewardCode;
    }

    @Override
    public final String getEventId() {
        return "PLAYINVINVITE";
    }

    @Override
    public final IAnalyticsEvent.Payload getEventPayload() {
        return new IAnalyticsEvent.Payload() {

            /* stub payload object */
        };
    }
}
