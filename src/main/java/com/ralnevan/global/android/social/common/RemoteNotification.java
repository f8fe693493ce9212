/*
 * Provides static entry points for remote notifications: sending a payload to a recipient id, and
 * turning the user's remote-notification setting on or off or reading it. Each call is forwarded
 * to a RemoteNotificationApi delegate. The nested __private class offers lower-level sends that
 * take a type, payload, signature, extra, body, and included and excluded interest groups,
 * forwarded to a separate RemoteNotificationPrivateApi delegate. Both delegates are stored through
 * package-level setDelegate methods. Both static initializers run loadImplementation, which loads
 * RemoteNotificationAPIImpl by name and, if that class is absent, only logs an error.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

import java.util.List;

@PublicAPI
public class RemoteNotification extends CommonAPIBase
{
    /**
     * Tag for the error logged when the implementation class cannot be found.
     */
    private final static String logTag = RemoteNotification.class.getSimpleName();

    @PrivateAPI
    public static class __private
    {
        @PrivateAPI
        public interface ISend2Callback
        {
            void onComplete (SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
        }

        private static RemoteNotificationApi.RemoteNotificationPrivateApi delegate;

        /**
         * Calling the outer loadImplementation also initializes RemoteNotification, and
         * Class.forName initializes the implementation class only once however many times it is
         * reached.
         */
        static
        {
            loadImplementation();
        }

        static void setDelegate(RemoteNotificationApi.RemoteNotificationPrivateApi api)
        {
            delegate = api;
        }

        /**
         * Addresses the recipient by id and forwards every argument unchanged to sendByUserId.
         */
        public static void sendNotification(String recipientId,
                                            String senderId,
                                            int type,
                                            String payload,
                                            String signature,
                                            String extra,
                                            String body,
                                            List<String> interestGroups,
                                            List<String> excludedInterestGroups,
                                            ISend2Callback callback)
        {
           delegate.sendByUserId(recipientId, senderId, type, payload, signature, extra, body, interestGroups, excludedInterestGroups, callback);
        }

        /**
         * The same send with a User object as recipient, forwarded to sendToUser instead of
         * sendByUserId.
         */
        public static void sendNotification(User recipient,
                                            String senderId,
                                            int type,
                                            String payload,
                                            String signature,
                                            String extra,
                                            String body,
                                            List<String> interestGroups,
                                            List<String> excludedInterestGroups,
                                            ISend2Callback callback)
        {
            delegate.sendToUser(recipient, senderId, type, payload, signature, extra, body, interestGroups, excludedInterestGroups, callback);
        }
    }

    @PublicAPI
    public interface IGetRemoteNotificationsEnabledCallback
    {
        void onComplete (SimpleAPIStatus status, Error error, boolean isEnabled);
    }

    @PublicAPI
    public interface ISetRemoteNotificationsEnabledCallback
    {
        void onComplete (SimpleAPIStatus status, Error error);
    }

    @PublicAPI
    public interface ISendCallback
    {
        void onComplete (SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
    }

    /**
     * Used by the three public methods without a null check, so it must be registered before any
     * of them runs.
     */
    private static RemoteNotificationApi delegate;


    static
    {
        loadImplementation();
    }

    // Loading the implementation class lets it register the delegates
    static void loadImplementation()
    {
        try
        {
            Class.forName( "com.ralnevan.global.android.social.common.RemoteNotificationAPIImpl" );
        }
        catch( ClassNotFoundException exception )
        {
            Logger.error(logTag, "Not implemented", exception);
        }
    }


    static void setDelegate(RemoteNotificationApi api)
    {
        delegate = api;
    }

    /**
     * The RemoteNotificationResponse, status and error arrive only through the callback handed to
     * the delegate; this method returns nothing itself.
     */
    public static void send(String recipientId, RemoteNotificationPayload payload, ISendCallback callback)
    {
        delegate.send(recipientId, payload, callback);
    }

    public static void setRemoteNotificationsEnabled(boolean enabled, ISetRemoteNotificationsEnabledCallback callback)
    {
        delegate.setRemoteNotificationsEnabled(enabled, callback);
    }

    /**
     * Detect whether the user has enabled remote notification.
     * @param callback callback to call when the check is complete
     */
    public static void getRemoteNotificationsEnabled(IGetRemoteNotificationsEnabledCallback callback)
    {
        delegate.getRemoteNotificationsEnabled(callback);
    }
}
