/*
 * Abstract IAnalyticsEvent base for playlist events that fixes the event class to PLST and the
 * source type to GC, leaving the remaining interface methods to subclasses.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposedKey;

/**
 * Inherit from this class
 */
@ExposeAsObject
public abstract class PlaylistEvent implements IAnalyticsEvent {

    @Override
    @ExposedKey(key = "evcl")
    public String getEventClass() {
        return "PLST";
    }

    @Override
    @ExposedKey(key = "srcty")
    public String getSourceType() {
        return "GC";
    }

}
