package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.social.common.CommonAPIBase;

import java.util.Observer;

import org.json.JSONObject;

/**
 * <code>SocialServiceNotifications</code> describes social service event notifications.
 * Using these classes in tandem with the {@link Notification} and {@link Observer} classes in the
 * {@link NotificationCenter} you can write observer event listeners.
 * @see Notification
 * @see Observer
 * @see NotificationCenter
 */

@PublicAPI
public class SocialServiceNotifications {

    /**
     * Sent when the user's balance changes.
     */
    @PublicAPI
    public static class BalanceUpdate extends Notification {
        /**
        * <b>__private implementation class:</b> __private classes are for internal Ralnevan usage only.
        * Please ignore this class.
        */
        @PrivateAPI
        public static class __private extends CommonAPIBase.__private {
            /**
             * Notification names are case-sensitive strings, and "BalanceUpdate" must match name()
             * and createNotification.
             */
            public static Notification create() {
                return Notification.__private.createNotification("BalanceUpdate");
            }
        }

        @Override
        public void initWithJson(JSONObject json) {
            // setFromJson is empty, so this notification takes no data from the JSON.
            setFromJson(json);
        }

        @Override
        public JSONObject toJson() {
            // This notification carries no fields, so it always serializes to an empty object.
            return new JSONObject();
        }

        /**
         * Returns this notification's name.
         *
         * @return The name of this notification.
         */
        @Override
        public String name() {
            // b looks up observers by this value when the notification is posted. It must equal
            // the name used in addObserver, or subscribers never receive it.
            return "BalanceUpdate";
        }

        /**
         * Adds an Observer for a specific notification name that will be
         * called when the notification is posted.
         *
         * @param observer
         *            The callback you've implemented to receive the notification.
         */
        public static Observer addObserver(final NotificationCenter.INotificationCenterCallback observer) {
            // Subscribes under the same name that name() returns, so a posted BalanceUpdate
            // reaches this observer.
            return NotificationCenter.__private.getInstance().addObserver("BalanceUpdate", observer);
        }

        /**
         * Removes an Observer from all notification names.
         *
         * @param observer
         *            The Observer to unsubscribe.
         */
        public static void removeObserver(Observer observer) {
            // This removes the observer from all names, not just BalanceUpdate.
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }

        /**
         * Constructs a new instance of a {@link BalanceUpdate} object. To post a
         * notification of balance update, create and post this object.
         */
        public BalanceUpdate() {
        }

        public void setFromJson(JSONObject json) {
        }
    }

    @PrivateAPI
    static public class __private extends CommonAPIBase.__private {
        /**
         * The match is exact and case-sensitive, and any other name returns null. name must not be
         * null, because equals is called on it.
         */
        public static Notification createNotification(final String name) {
            if (name.equals("BalanceUpdate")) {
                return new BalanceUpdate();
            }

            return null;
        }
    }
}
