package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Observer;

import org.json.JSONObject;

/**
 * <code>AuthNotifications</code> describes the notifications about the user's authentication:
 * login, logout, a session restored at start and a guest upgraded to a full account. None of them
 * carries data.
 *
 * @see Notification
 * @see NotificationCenter
 */
@PublicAPI
public class AuthNotifications {

    /**
     * Base of the data-less authentication notifications.
     */
    abstract static class AuthNotification extends Notification {
        @Override
        public void initWithJson(JSONObject json) {
        }

        @Override
        public JSONObject toJson() {
            return new JSONObject();
        }
    }

    /**
     * Sent after every successful login.
     */
    @PublicAPI
    public static class UserLogin extends AuthNotification {
        @PrivateAPI
        public static class __private {
            public static Notification newInstance() {
                return new UserLogin();
            }
        }

        @Override
        public String name() {
            return "UserLogin";
        }

        public static Observer addObserver(final NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("UserLogin", observer);
        }

        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }

    /**
     * Sent after the user has logged out.
     */
    @PublicAPI
    public static class UserLogout extends AuthNotification {
        @PrivateAPI
        public static class __private {
            public static Notification newInstance() {
                return new UserLogout();
            }
        }

        @Override
        public String name() {
            return "UserLogout";
        }

        public static Observer addObserver(final NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("UserLogout", observer);
        }

        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }

    /**
     * Sent when a stored session has been restored without a new login.
     */
    @PublicAPI
    public static class UserSessionReestablished extends AuthNotification {
        @PrivateAPI
        public static class __private {
            public static Notification newInstance() {
                return new UserSessionReestablished();
            }
        }

        @Override
        public String name() {
            return "UserSessionReestablished";
        }

        public static Observer addObserver(final NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("UserSessionReestablished", observer);
        }

        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }

    /**
     * Sent when a guest account has been upgraded to a full account.
     */
    @PublicAPI
    public static class UserGradeUpgrade extends AuthNotification {
        @PrivateAPI
        public static class __private {
            public static Notification newInstance() {
                return new UserGradeUpgrade();
            }
        }

        @Override
        public String name() {
            return "UserGradeUpgrade";
        }

        public static Observer addObserver(final NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("UserGradeUpgrade", observer);
        }

        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }

    @PrivateAPI
    public static class __private {
        /**
         * Returns a new notification for one of the names above, or null for any other name.
         */
        public static Notification createNotification(final String name) {
            if ("UserLogin".equals(name)) {
                return new UserLogin();
            } else if ("UserLogout".equals(name)) {
                return new UserLogout();
            } else if ("UserSessionReestablished".equals(name)) {
                return new UserSessionReestablished();
            } else if ("UserGradeUpgrade".equals(name)) {
                return new UserGradeUpgrade();
            }
            return null;
        }
    }
}
