package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONObject;

/**
 * A notification that {@link NotificationCenter} delivers to the observers of its {@link #name()}.
 * Each kind of notification is a subclass; the holders {@link AuthNotifications},
 * {@link RalnevanNotifications} and {@link SocialServiceNotifications} define them.
 */
@PublicAPI
public abstract class Notification {

    /**
     * <b>__private implementation class:</b> __private classes are used internally to Ralnevan,
     * please ignore this class.
     */
    @PrivateAPI
    public static class __private {
        /**
         * Creates an empty notification of the kind with the given name, or returns null when no
         * holder knows that name. Names are matched exactly, as name() returns them.
         */
        public static Notification createNotification(final String name) {
            Notification notification = AuthNotifications.__private.createNotification(name);
            if (notification == null) {
                notification = RalnevanNotifications.__private.createNotification(name);
            }
            if (notification == null) {
                notification = SocialServiceNotifications.__private.createNotification(name);
            }
            return notification;
        }
    }

    /**
     * Returns the name observers subscribe to.
     */
    public abstract String name();

    /**
     * Returns this notification's data as JSON.
     */
    public abstract JSONObject toJson();

    /**
     * Sets this notification's data from JSON, as toJson writes it.
     */
    public abstract void initWithJson(JSONObject json);
}
