package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.logging.Ref;
import com.ralnevan.global.android.ui.UIState;

import java.util.Observable;
import java.util.Observer;

/**
 * Adapts an INotificationCenterCallback to java.util.Observer. addObserver returns an instance of
 * this class, and that instance is what removeObserver takes.
 */
final class NotificationObserver implements Observer {
    private NotificationCenter.INotificationCenterCallback callback = null;

    public NotificationObserver(final NotificationCenter.INotificationCenterCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void update(Observable observable, final Object arg) {
        // While the Ralnevan UI is visible, hold back every notification except RalnevanUIVisible itself.
        if (UIState.Visibility.isVisible() && !(arg instanceof RalnevanNotifications.RalnevanUIVisible)) {
            // Register for the RalnevanUIVisible notification, deliver once the UI is hidden,
            // and then remove that temporary observer.
            Ref<NotificationObserver> observerRef = new Ref<NotificationObserver>(null);
            // The cast holds because addObserver returns a NotificationObserver. The Ref is
            // needed because the callback must remove the very observer it is registered as, and
            // that observer exists only after this call returns.
            observerRef.value = (NotificationObserver)NotificationCenter.__private.getInstance().addObserver("RalnevanUIVisible",
                new NotificationCenter.INotificationCenterCallback() {
                    public final void onNotificationReceived(Notification notification) {
                        // A "visible" event keeps waiting. Only a "hidden" event delivers the held
                        // notification. Each held notification has its own temporary observer and
                        // is delivered exactly once.
                        if (!((RalnevanNotifications.RalnevanUIVisible)notification).getVisible()) {
                            callback.onNotificationReceived((Notification)arg);
                            // Removing this observer during notification works because Observable
                            // notifies from a copy of its observer list.
                            NotificationCenter.__private.getInstance().removeObserver(observerRef.value);
                        }
                    }
                });
        } else {
            this.callback.onNotificationReceived((Notification)arg);
        }
    }
}
