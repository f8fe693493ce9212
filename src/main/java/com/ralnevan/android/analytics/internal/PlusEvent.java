/*
 * Abstract IAnalyticsEvent base that fixes the event class to PLUS and the source type to PC,
 * unlike the GC of the other bases, and leaves id and payload to subclasses such as EventWithId.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposedKey;

/**
 * Inherit from this class.
 */
@ExposeAsObject
public abstract class PlusEvent implements IAnalyticsEvent {

    /* IAnalyticsEvent Interface */

    @Override
    @ExposedKey(key = "evcl")
    public String getEventClass() {
        return "PLUS";
    }

    @Override
    @ExposedKey(key = "srcty")
    public String getSourceType() {
        return "PC";
    }
}
