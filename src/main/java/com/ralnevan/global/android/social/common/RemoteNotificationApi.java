/*
 * Declares remote notification calls: reading and setting whether they are enabled, and sending a
 * payload to a user id. A nested private interface sends a message with an int id, icon and
 * payload fields and to and except id lists, reporting through a shared callback type.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.User;

import java.util.List;

public interface RemoteNotificationApi {
    interface RemoteNotificationPrivateApi {
        /**
         * The two private send methods share one parameter list and callback type, differing only
         * in whether the recipient is a User or an id string.
         */
        void sendToUser(User user, String message, int id, String iconUrl,
                String payloadUrl, String payloadImageUrl,
                String payloadBody, List<String> to, List<String> except,
                RemoteNotification.__private.ISend2Callback callback);

        void sendByUserId(String toUserId, String message, int id, String iconUrl,
                String payloadUrl, String payloadImageUrl,
                String payloadBody, List<String> to, List<String> except,
                RemoteNotification.__private.ISend2Callback callback);
    }

    void getRemoteNotificationsEnabled(RemoteNotification.IGetRemoteNotificationsEnabledCallback callback);

    void setRemoteNotificationsEnabled(boolean status,
            RemoteNotification.ISetRemoteNotificationsEnabledCallback callback);

    void send(String userId, RemoteNotificationPayload payload, RemoteNotification.ISendCallback callback);
}
