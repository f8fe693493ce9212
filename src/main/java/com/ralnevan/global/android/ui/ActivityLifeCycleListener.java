package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.global.android.RalnevanImpl.RalnevanState;

/**
 * Receives the lifecycle of a host activity from its {@link ActivityLifeCycleEmitter}, and the
 * user's login and logout from RalnevanImpl. Every callback does nothing unless a subclass
 * overrides it.
 * <p/>
 * Creation is checked for network: {@link #onActivityCreated(Bundle, Activity)} calls
 * {@link #onBuild(Bundle, Activity)} and then {@link #onActivityCreated(Bundle)} when
 * a network is available, and {@link #onCreatedWithoutNetwork(Activity)} when none is.
 */
public abstract class ActivityLifeCycleListener {

    /**
     * Called by the emitter when the host activity is created.
     */
    public void onActivityCreated(Bundle bundle, Activity activity) {
        if (RalnevanState.hasNetwork()) {
            onBuild(bundle, activity);
            onActivityCreated(bundle);
        } else {
            onCreatedWithoutNetwork(activity);
        }
    }

    /**
     * Builds this listener's part of the host once creation found a network.
     */
    public void onBuild(Bundle bundle, Activity activity) {}

    /**
     * Starts this listener's work once creation found a network.
     */
    public void onActivityCreated(Bundle bundle) {}

    /**
     * Ends this listener's work when creation found no network.
     */
    public void onCreatedWithoutNetwork(Activity activity) {}

    /**
     * Called from onDestroy, once the host activity is gone.
     */
    public void onActivityDestroyed() {}

    public void onCreate(Bundle savedInstanceState, Activity activity) {}

    public void onStart() {}

    public void onRestart() {}

    public void onResume() {}

    public void onPostCreate(Bundle savedInstanceState) {}

    public void onPostResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {
        onActivityDestroyed();
    }

    public void onNewIntent(Intent intent) {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    public void onUserLeaveHint() {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * Called by RalnevanImpl after every successful login, for the listeners added through
     * RalnevanState.addLifeCycleListener. It runs the three login hooks below, which subclasses
     * override under whichever name they use.
     */
    public void onUserLogin() {
        onSessionReady();
        onLogin();
        onRalnevanLogin();
    }

    public void onSessionReady() {}

    public void onLogin() {}

    public void onRalnevanLogin() {}

    /**
     * Called by RalnevanImpl after the user has logged out.
     */
    public void onUserLogout() {}
}
