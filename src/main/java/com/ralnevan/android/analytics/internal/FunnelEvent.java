/*
 * Abstract IAnalyticsEvent base that fixes the event class to FUNNEL and the source type to GC,
 * with each getter annotated with its exposed key, and leaves the remaining interface methods to
 * subclasses.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposedKey;

@ExposeAsObject
public abstract class FunnelEvent implements IAnalyticsEvent {

    @Override
    @ExposedKey(key = "evcl")
    public String getEventClass() {
        return "FUNNEL";
    }

    @Override
    @ExposedKey(key = "srcty")
    public String getSourceType() {
        return "GC";
    }
}
