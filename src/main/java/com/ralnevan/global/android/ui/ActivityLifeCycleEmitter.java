package com.ralnevan.global.android.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnevan.global.android.logging.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the lifecycle of a host activity on to {@link ActivityLifeCycleListener}s. The host
 * activity calls the on* methods from its own callbacks. Emitters are registered by the host's
 * component name, so SDK code can find the host's emitter and run its screens inside the host
 * instead of starting activities of its own. An emitter may be registered for a component before
 * the activity exists; the activity then takes that emitter with its listeners.
 */
public class ActivityLifeCycleEmitter {
    private static final Map<ComponentName, ActivityLifeCycleEmitter> emitters = new HashMap<ComponentName, ActivityLifeCycleEmitter>();

    private final ComponentName componentName;
    private final List<ActivityLifeCycleListener> listeners = new CopyOnWriteArrayList<ActivityLifeCycleListener>();

    public ActivityLifeCycleEmitter(Activity activity) {
        this(activity.getComponentName());
    }

    public ActivityLifeCycleEmitter(ComponentName componentName) {
        this.componentName = componentName;
        synchronized (emitters) {
            emitters.put(componentName, this);
        }
    }

    /**
     * Returns the emitter registered for the activity's component, or null when it is not a UI
     * hosting activity.
     */
    public static ActivityLifeCycleEmitter getEmitterForHostActivity(Activity activity) {
        return getEmitterForComponentName(activity.getComponentName());
    }

    public static ActivityLifeCycleEmitter getEmitterForComponentName(ComponentName componentName) {
        synchronized (emitters) {
            return emitters.get(componentName);
        }
    }

    public void addListener(ActivityLifeCycleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ActivityLifeCycleListener listener) {
        listeners.remove(listener);
    }

    public void onCreate(Bundle savedInstanceState, Activity activity) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onActivityCreated(savedInstanceState, activity);
        }
    }

    public void onStart() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onStart();
        }
    }

    public void onRestart() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onRestart();
        }
    }

    public void onResume() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onResume();
        }
    }

    public void onPostCreate(Bundle savedInstanceState) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onPostCreate(savedInstanceState);
        }
    }

    public void onPostResume() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onPostResume();
        }
    }

    public void onPause() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onPause();
        }
    }

    public void onStop() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onStop();
        }
    }

    /**
     * Also unregisters this emitter, so the next instance of the host starts with a new one.
     */
    public void onDestroy() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onDestroy();
        }
        synchronized (emitters) {
            if (emitters.get(componentName) == this) {
                emitters.remove(componentName);
            }
        }
        Logger.debug("ActivityLifeCycleEmitter", "Host destroyed: " + componentName);
    }

    public void onNewIntent(Intent intent) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onSaveInstanceState(outState);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onUserLeaveHint() {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onUserLeaveHint();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityLifeCycleListener listener : listeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }
}
