package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * An ActivityLifeCycleListener with abstract resume and state-save callbacks.
 */
public abstract class AbstractActivityLifeCycleListener extends ActivityLifeCycleListener {
    /**
     * Called when the Activity implementing this class calls onResume(). *
     */
    public abstract void onCreatedWithoutNetwork(Activity activity);

    /**
     * Called when the Activity implementing this class calls onSaveInstanceState(). *
     */
    public abstract void onBuild(Bundle bundle, Activity activity);

    /**
     * Final, so subclasses cannot change creation handling; it only delegates to the base class.
     */
    @Override
    public final void onActivityCreated(Bundle bundle, Activity activity) {
        super.onActivityCreated(bundle, activity);
    }
}
