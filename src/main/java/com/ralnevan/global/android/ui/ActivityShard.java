package com.ralnevan.global.android.ui;

/**
 * A screen that runs inside a host activity, added to the host's emitter or to a
 * {@link ShardHostActivity}. It builds itself in onBuild and ends in
 * onCreatedWithoutNetwork when there is no network.
 */
public abstract class ActivityShard extends AbstractActivityLifeCycleListener {
}
