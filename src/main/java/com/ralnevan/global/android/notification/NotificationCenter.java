package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;

import java.util.Observer;

/**
 * The <code>NotificationCenter</code> singleton lets you publish notifications
 * and add and remove notification observers. Use this class together with
 * the {@link Notification} and {@link Observer} classes to write observer
 * event listeners.
 *
 * @see Notification
 * @see Observer
 */
@PublicAPI
public class NotificationCenter {

    /**
     * <b>__private implementation class:</b> __private classes are used internally to Ralnevan,
     * please ignore this class.
     */
    @PrivateAPI
    public static class __private {
        /**
         * Set by NotificationCenterImpl's static initializer through setRegistry.
         * addRalnevanObserver and removeRalnevanObserver use it directly, so NotificationCenterImpl
         * must be loaded before either is called.
         */
        private static NotificationService.RalnevanObserverRegistry registry;

        /**
         * <b>__private implementation class:</b> __private classes are used internally to Ralnevan,
         * please ignore this class.
         */
        @PrivateAPI
        public interface IRalnevanNotificationObserverCallback {
            public abstract void onNotification(long requestCode, Object arg1);
        }

        static void setRegistry(NotificationService.RalnevanObserverRegistry observerRegistry) {
            registry = observerRegistry;
        }

        static {
            // Calling NotificationCenter.initialize() from here loads b even when this class is
            // the first one used, so registry gets set. Loading b again later does nothing,
            // because its static block runs only once.
            NotificationCenter.initialize();
        }

        /**
         * <b>__private implementation:</b> Returns a <code>NotificationCenter</code>
         * singleton instance.
         *
         * @return A <code>NotificationCenter</code> singleton instance.
         */
        public static NotificationCenter getInstance() {
            // The instance has no state of its own. Every method delegates to the static service,
            // so any instance behaves the same.
            if (instance == null) {
                instance = new NotificationCenter();
            }

            return instance;
        }

        /**
         * <b>__private implementation:</b> Adds a Observer for a specific notification name
         * that will be called when the notification is posted.
         *
         * Only useful to overall Ralnevan to manage it's own observers internally.
         *
         * @param observer
         *            A callback you implement that receives the notification specified.
         * @param name
         *            The name of the notification for which to subscribe.
         */
        public static void addRalnevanObserver(final long requestCode, String name, final IRalnevanNotificationObserverCallback observer) {
            registry.addRalnevanObserver(requestCode, name, observer);
        }

        public static void removeRalnevanObserver(long requestCode) {
            registry.removeRalnevanObserver(requestCode);
        }
    }

    /**
     * The <code>NotificationCenter.INotificationCenterCallback</code> interface handles
     * notifications from the <code>NotificationCenter</code> singleton. To add a custom
     * observer, implement the callback and pass it to the <code>NotificationCenter.addObserver</code>
     * method.
     */
    @PublicAPI
    public interface INotificationCenterCallback {

        /**
         * <b>Callback:</b> Handles the notification received. To add a custom
         * observer, implement the method and pass your implementation to the
         * <code>NotificationCenter.addObserver</code> method.
         *
         * @param notification
         *            The notification received
         */
        public void onNotificationReceived(Notification notification);
    }

    /**
     * Installed by NotificationCenterImpl's static initializer through setService. It is null until
     * NotificationCenterImpl is loaded.
     */
    private static NotificationService service;

    static {
        initialize();
    }

    /**
     * Loads NotificationCenterImpl by name so that its static block installs the service and the
     * registry. If the class is missing, only a warning is logged, and service and registry stay
     * unset.
     */
    static void initialize() {
        try {
            // This string must match NotificationCenterImpl's fully qualified name, or no
            // implementation gets installed.
            Class.forName("com.ralnevan.global.android.notification.NotificationCenterImpl");
        } catch (ClassNotFoundException e) {
            Logger.warn(NotificationCenter.class.getSimpleName(), "Not implemented", e);
        }
    }

    static void setService(NotificationService service) {
        NotificationCenter.service = service;
    }

    private static NotificationCenter instance;

    /**
     * Adds an Observer for a specific notification name that will be called
     * when the notification is posted.
     *
     * @param name
     *            The name of the notification to subscribe to.
     * @param observer
     *            The callback you've implemented to receive the notification.
     */
    public Observer addObserver(final String name, final INotificationCenterCallback observer) {
        // Keep the returned Observer, because removeObserver needs it to unsubscribe.
        return service.addObserver(name, observer);
    }

    /**
     * Removes an Observer from all notification names.
     *
     * @param observer
     *            The Observer to unsubscribe.
     */
    public void removeObserver(Observer observer) {
        // The observer is detached from every notification name, not just one.
        service.removeObserver(observer);
    }

    /**
     * Posts a notification object.
     *
     * @param notification
     *            The notification to post.
     */
    public void postNotification(final Notification notification) {
        // The installed service logs a null notification and ignores it.
        service.postNotification(notification);
    }
}
