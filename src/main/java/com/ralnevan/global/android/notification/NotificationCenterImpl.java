/*
 * Keeps one Observable per notification name and routes registrations, removals and posts to it;
 * NotificationCenter reaches this code through the service and registry that the static block
 * installs when the class is loaded by name. addObserver wraps each callback in a
 * NotificationObserver and returns it as the handle that removeObserver takes. The nested registry
 * maps numeric request codes to those handles, so internal callers can unsubscribe by code. The
 * map of observables is guarded by this instance's lock, while posting runs observers outside that
 * lock.
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.common.CommonAPIBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

// Loaded by name from NotificationCenter.initialize(), so the class name has to stay
// "NotificationCenterImpl".
public class NotificationCenterImpl implements NotificationService {
    /**
     * An entry is created on the first addObserver for a name and is never removed, even after its
     * last observer goes.
     */
    private Map<String, NotificationObservable> observables = new HashMap<String, NotificationObservable>();

    static {
        // Runs once, when the class is loaded; because the constructor is private, this is the
        // only place an instance is built.
        NotificationCenter.setService(new NotificationCenterImpl());
        NotificationCenter.__private.setRegistry(new RalnevanObserverRegistryImpl());
    }

    private NotificationCenterImpl() {
    }

    @Override
    public final synchronized Observer addObserver(final String name, final NotificationCenter.INotificationCenterCallback observer) {
        Logger.debug("NotificationCenterImpl", "addObserver: " + name);
        if (!this.observables.containsKey(name)) {
            final NotificationObservable observable = new NotificationObservable();
            this.observables.put(name, observable);
        }
        final NotificationObserver obs = new NotificationObserver(observer);
        // Each call registers a new wrapper, so adding the same callback twice under one name
        // delivers each post to it twice.
        this.observables.get(name).addObserver(obs);
        return obs;
    }

    @Override
    public final synchronized void removeObserver(Observer observer) {
        Logger.debug("NotificationCenterImpl", "removeObserver: " + (observer != null ? observer.toString() : "null"));
        // Remove the observer from every observable.
        for (NotificationObservable observable : this.observables.values()) {
            // The handle does not record which name it was added under, so it is deleted from
            // every observable; observables that never held it are unchanged.
            observable.deleteObserver(observer);
        }
    }

    @Override
    public final void postNotification(final Notification notification) {
        if (notification == null) {
            Logger.error("NotificationCenterImpl", "postNotification: Null notification posted - ignoring.");
            return;
        }

        NotificationObservable observable = null;
        // Only the lookup holds the lock; observers then run without it, so other threads can
        // register, remove or post while callbacks execute.
        synchronized (this) {
            if (this.observables.containsKey(notification.name())) {
                observable = this.observables.get(notification.name());
            }
        }

        if (observable != null) {
            observable.postNotification(notification);
            Logger.debug("NotificationCenterImpl",
                "postNotification: Observable found, posting: " + notification.toJson().toString());
        } else {
            // A post for a name that has never had an observer is dropped.
            Logger.debug("NotificationCenterImpl", "postNotification: No observable found.");
        }
    }

    public static final class RalnevanObserverRegistryImpl extends CommonAPIBase.__private implements NotificationService.RalnevanObserverRegistry {
        /**
         * Static, so it is shared by every registry instance; keys are the request code in
         * decimal, so 42 becomes "42". A second add with the same code replaces the stored handle,
         * and the earlier observer stays subscribed.
         */
        private static Map<String, Observer> observersById = new HashMap<String, Observer>();

        @Override
        public final void addRalnevanObserver(final long requestCode, String name, final NotificationCenter.__private.IRalnevanNotificationObserverCallback observer) {
            Logger.debug("NotificationCenterImpl", "addRalnevanNotificationObserver");
            Observer nativeObserver = NotificationCenter.__private.getInstance().addObserver(name,
                new NotificationCenter.INotificationCenterCallback() {
                    public final void onNotificationReceived(Notification notification) {
                        // Passes the Notification itself as arg1, together with the request code
                        // given at registration.
                        observer.onNotification(requestCode, notification);
                    }
                });

            if (nativeObserver != null) {
                synchronized (observersById) {
                    observersById.put(Long.toString(requestCode), nativeObserver);
                }
            }
            Logger.debug("NotificationCenterImpl", "addRalnevanNotificationObserver exit");
        }

        @Override
        public final void removeRalnevanObserver(long requestCode) {
            Logger.debug("NotificationCenterImpl", "addRalnevanNotificationObserver");
            if (observersById != null) {
                Logger.debug("NotificationCenterImpl", "addRalnevanNotificationObserver have observers");
                Observer nativeObserver = null;

                synchronized (observersById) {
                    // Removed while holding the map's lock, then unsubscribed outside it; an
                    // unknown code does nothing.
                    nativeObserver = observersById.remove(Long.toString(requestCode));
                }

                if (nativeObserver != null) {
                    Logger.debug("NotificationCenterImpl", "addRalnevanNotificationObserver found observer");
                    NotificationCenter.__private.getInstance().removeObserver(nativeObserver);
                }
            }
            Logger.debug("NotificationCenterImpl", "addRalnevanNotificationObserver exit");
        }
    }
}
