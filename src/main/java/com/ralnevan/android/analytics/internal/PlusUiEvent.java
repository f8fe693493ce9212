/*
 * Abstract IAnalyticsEvent base that fixes the event class to PLUSUI and the source type to GC,
 * with each getter annotated with its exposed key.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.android.analytics.IAnalyticsEvent;
import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposedKey;

@ExposeAsObject
public abstract class PlusUiEvent implements IAnalyticsEvent {

    @Override
    @ExposedKey(key = "evcl")
    public String getEventClass() {
        return "PLUSUI";
    }

    @Override
    @ExposedKey(key = "srcty")
    public String getSourceType() {
        return "GC";
    }
}
