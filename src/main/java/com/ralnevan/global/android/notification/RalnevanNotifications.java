package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>RalnevanNotifications</code> describes notifications about the SDK itself.
 *
 * @see Notification
 * @see NotificationCenter
 */
@PublicAPI
public class RalnevanNotifications {

    /**
     * Sent when a Ralnevan screen is shown (visible true) or hidden (visible false). While one is
     * shown, other notifications are held back until it is hidden.
     */
    @PublicAPI
    public static class RalnevanUIVisible extends Notification {
        @PrivateAPI
        public static class __private {
            public static Notification newInstance() {
                return new RalnevanUIVisible();
            }
        }

        private boolean visible = false;

        public RalnevanUIVisible() {
        }

        public boolean getVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public String name() {
            return "RalnevanUIVisible";
        }

        @Override
        public void initWithJson(JSONObject json) {
            visible = json.optBoolean("visible", false);
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("visible", visible);
            } catch (JSONException e) {
                // A boolean value is always accepted.
            }
            return json;
        }

        public static Observer addObserver(final NotificationCenter.INotificationCenterCallback observer) {
            return NotificationCenter.__private.getInstance().addObserver("RalnevanUIVisible", observer);
        }

        public static void removeObserver(Observer observer) {
            NotificationCenter.__private.getInstance().removeObserver(observer);
        }
    }

    @PrivateAPI
    public static class __private {
        /**
         * Returns a new RalnevanUIVisible for its name, or null for any other name.
         */
        public static Notification createNotification(final String name) {
            if ("RalnevanUIVisible".equals(name)) {
                return new RalnevanUIVisible();
            }
            return null;
        }
    }
}
