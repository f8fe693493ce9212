package com.ralnevan.global.android.notification;

import com.ralnevan.global.android.logging.Logger;

import java.util.Observable;

final class NotificationObservable extends Observable {
    private final Object postLock = new Object();

    public final void postNotification(final Notification notification) {
        // Notify the observers of the notifications.
        synchronized (this.postLock) {
            // notifyObservers does nothing unless setChanged was called first, and it clears the
            // flag afterwards. Holding a separate lock keeps the two calls paired when several threads
            // post at once, without holding the observable's own monitor while observers run.
            this.setChanged();
            this.notifyObservers(notification);
            Logger.debug("NotificationCenterImpl.NotificationCenterObservable", "postNotification: notified " + this.countObservers()
                + " observers.");
        }
    }
}
