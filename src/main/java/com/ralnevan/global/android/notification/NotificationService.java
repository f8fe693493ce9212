/*
 * Splits the public observer operations that NotificationCenter delegates from a registry for
 * internal observers keyed by request code.
 */
package com.ralnevan.global.android.notification;

import java.util.Observer;

/**
 * Implemented by NotificationCenterImpl, which installs itself into NotificationCenter when it is loaded.
 */
public interface NotificationService {
    public Observer addObserver(final String name, final NotificationCenter.INotificationCenterCallback observer);
    public void postNotification(final Notification notification);
    public void removeObserver(Observer observer);

    /**
     * addRalnevanObserver ties a code to a subscription that removeRalnevanObserver later ends.
     */
    interface RalnevanObserverRegistry {
        void removeRalnevanObserver(long requestCode);
        void addRalnevanObserver(long requestCode, String name, NotificationCenter.__private.IRalnevanNotificationObserverCallback observer);
    }
}
