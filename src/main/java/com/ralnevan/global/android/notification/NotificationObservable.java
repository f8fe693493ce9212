package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.logging.Logger;

import java.util.Observable;

final class NotificationObservable extends Observable {
    public final void postNotification(final Notification notification) {
        // Notify the observers of the notifications.
        synchronized (this) {
            // notifyObservers does nothing unless setChanged was called first, and it clears the
            // flag afterwards. Holding the monitor keeps the two calls paired when several threads
            // post at once.
            this.setChanged();
            this.notifyObservers(notification);
            Logger.debug("NotificationCenterImpl.NotificationCenterObservable", "postNotification: notified " + this.countObservers()
                + " observers.");
        }
    }
}
