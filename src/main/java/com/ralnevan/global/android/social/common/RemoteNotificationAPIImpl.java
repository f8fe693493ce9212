/*
 * Sends push notifications to a user and reads or sets whether remote notifications are enabled,
 * by forwarding calls to the RemoteNotifications service calls. When the class is loaded, its
 * static block registers an instance of the outer class as the public RemoteNotification delegate
 * and an instance of the nested class as the private delegate. The public methods wrap each caller
 * callback in an adapter and call the nested class's static dispatch methods. Each dispatch method
 * checks initialization first, then passes the current session id, the app key and a newly created
 * default connection. The private send methods build a payload from loose fields and then go back
 * through RemoteNotification.send.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.social.RemoteNotificationCallbacks;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.RemoteNotificationPayload;
import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.session.Session;
import com.ralnevan.ww.android.social.RemoteNotifications;

import java.util.List;

public class RemoteNotificationAPIImpl extends CommonAPIBase implements RemoteNotificationApi
{
    /**
     * Holds the static dispatch methods used by the outer class, and the private send variants
     * that take message fields instead of a ready payload.
     */
    public final static class RemoteNotificationImpl extends CommonAPIBase.__private implements RemoteNotificationApi.RemoteNotificationPrivateApi
    {
        public static void dispatchGetEnabled(RemoteNotificationCallbacks.IBooleanResultCallback callback)
        {
            // If the SDK is not initialized, the callback runs at once with an invalid-session
            // error and false, and no service call is made.
            if ( !isRalnevanInitialized() )
            {
                Error e = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.debug("RemoteNotificationImpl", RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_invalid_session")), e);
                callback.onBooleanResult(SimpleAPIStatus.error, e, false);
            }
            else
            {
                // The session id comes from Session.getCurrent() at call time, so this branch
                // relies on the initialization check above.
                RemoteNotifications.getRemoteNotificationsEnabled(Session.getCurrent().getSessionId(),
                        Ralnevan.getInstance().getAppKey(), com.ralnevan.global.android.RalnevanImpl.RalnevanState.createDefaultConnection(), callback);
            }
        }

        /**
         * Returns null when the extras lists differ in length, and callers treat null as invalid
         * input. Badge and sound are stored as string extras through concatenation, so badge 3
         * becomes "3" and a null sound becomes the text "null".
         */
        private static RemoteNotificationPayload createPayload(String message, int badge, String sound, String collapseKey, String style, String iconUrl, List<String> extrasKeys, List<String> extrasValues)
        {
            RemoteNotificationPayload payload = new RemoteNotificationPayload();
            payload.setMessage(message);
            payload.setStyle(style);
            payload.setIconUrl(iconUrl);
            payload.setCollapseKey(collapseKey);
            payload.putExtra("badge", "" + badge);
            payload.putExtra("sound", "" + sound);

            // Keys and values are paired by index. For example, keys [a, b] with values [x] gives
            // sizes 2 and 1, so an error is logged and no payload is returned.
            if ( extrasKeys.size() != extrasValues.size() )
            {
                Logger.error("RemoteNotificationImpl","extrasKeys and extrasValues do not have equal length");
                payload = null;
            }
            else
            {
                // The extras are added after badge and sound, so they are applied in list order
                // after those two entries.
                for (int i = 0; i < extrasKeys.size(); ++i)
                {
                    payload.putExtra(extrasKeys.get(i), extrasValues.get(i));
                }
            }

            return payload;
        }

        @Override
        public final void sendByUserId(String userId, String message, int badge, String sound,
                String collapseKey, String style, String iconUrl, List<String> extrasKeys,
                List<String> extrasValues, final RemoteNotification.__private.ISend2Callback callback)
        {
            RemoteNotificationPayload payload = createPayload(message, badge, sound, collapseKey, style, iconUrl, extrasKeys, extrasValues);

            // A null payload means the extras lists did not match. The callback gets INVALID_DATA
            // and a null response at once, and nothing is sent.
            if ( payload == null )
            {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
            }
            else
            {
                // Goes through the public RemoteNotification.send facade and relays its status,
                // error and response unchanged to the private-style callback.
                RemoteNotification.send(userId, payload, new RemoteNotification.ISendCallback()
                {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response)
                    {
                        callback.onComplete(status, error, response);
                    }
                });
            }

        }

        @Override
        public final void sendToUser(User user, String message, int badge, String sound,
                String collapseKey, String style, String iconUrl, List<String> extrasKeys,
                List<String> extrasValues, final RemoteNotification.__private.ISend2Callback callback)
        {
            RemoteNotificationPayload payload = createPayload(message, badge, sound, collapseKey, style, iconUrl, extrasKeys, extrasValues);


            if ( payload == null )
            {
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA), null);
            }
            else
            {
                // Only the user's id is used, so user must not be null here.
                RemoteNotification.send(user.getId(), payload, new RemoteNotification.ISendCallback()
                {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, Error error, RemoteNotificationResponse response)
                    {
                        callback.onComplete(status, error, response);
                    }
                });
            }
        }

        /**
         * Uses the same initialization guard as the other dispatch methods. When not initialized,
         * the callback gets the error and a null response.
         */
        public static void dispatchRemoteNotification(String userId, RemoteNotificationPayload payload,
                RemoteNotificationCallbacks.IRemoteNotificationResponseCallback callback)
        {
            if ( !isRalnevanInitialized() )
            {
                Error e = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.debug("RemoteNotificationImpl", RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_invalid_session")), e);
                callback.onNotificationResponse(SimpleAPIStatus.error, e, null);
            }
            else
            {
                RemoteNotifications.sendNotification(userId, payload, Session.getCurrent().getSessionId(),
                        Ralnevan.getInstance().getAppKey(), com.ralnevan.global.android.RalnevanImpl.RalnevanState.createDefaultConnection(), callback);
            }
        }

        /**
         * Reports only a status and an error. A failed initialization check delivers the
         * invalid-session error without touching the service.
         */
        public static void dispatchSetEnabled(boolean enabled, RemoteNotificationCallbacks.INotificationCallback callback)
        {
            if ( !isRalnevanInitialized() )
            {
                Error e = new Error(ErrorMap.COMMON_APIINVALID_SESSION);
                Logger.debug("RemoteNotificationImpl", RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_invalid_session")), e);
                callback.onNotification(SimpleAPIStatus.error, e);
            }
            else
            {
                RemoteNotifications.setRemoteNotificationsEnabled(enabled, Session.getCurrent().getSessionId(),
                        Ralnevan.getInstance().getAppKey(), com.ralnevan.global.android.RalnevanImpl.RalnevanState.createDefaultConnection(), callback);
            }
        }
    }

    @Override
    public final void send(String userId, RemoteNotificationPayload payload, final RemoteNotification.ISendCallback callback)
    {
        // The adapter only renames the callback method. Status, error and response pass through
        // unchanged, including the synchronous error from the initialization check.
        RemoteNotificationImpl.dispatchRemoteNotification(userId, payload, new RemoteNotificationCallbacks.IRemoteNotificationResponseCallback(){
            @Override
            public final void onNotificationResponse(SimpleAPIStatus status, Error e, RemoteNotificationResponse response) {
                callback.onComplete(status, e, response);
            }
        });
    }

    @Override
    public final void setRemoteNotificationsEnabled(boolean enabled,
            final RemoteNotification.ISetRemoteNotificationsEnabledCallback callback)
    {
        // Turns the service's INotificationCallback into the caller's
        // ISetRemoteNotificationsEnabledCallback, with no change to the result.
        RemoteNotificationImpl.dispatchSetEnabled(enabled, new RemoteNotificationCallbacks.INotificationCallback()
        {

            @Override
            public final void onNotification(SimpleAPIStatus result, Error error)
            {
                callback.onComplete(result, error);
            }
        });
    }

    @Override
    public final void getRemoteNotificationsEnabled(final RemoteNotification.IGetRemoteNotificationsEnabledCallback callback)
    {
        // The boolean is relayed as given. On the uninitialized path it is false together with an
        // error status.
        RemoteNotificationImpl.dispatchGetEnabled(new RemoteNotificationCallbacks.IBooleanResultCallback()
        {
            @Override
            public final void onBooleanResult(SimpleAPIStatus result, Error error, boolean notificationsEnabled)
            {
                callback.onComplete(result, error, notificationsEnabled);
            }
        });
    }

    static {
        // The delegates are registered only when this class is first loaded, so RemoteNotification
        // calls depend on that load having happened.
        RemoteNotification.setDelegate(new RemoteNotificationAPIImpl());
        RemoteNotification.__private.setDelegate(new RemoteNotificationImpl());
    }
}
