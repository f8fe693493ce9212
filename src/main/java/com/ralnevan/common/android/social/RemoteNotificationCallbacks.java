package com.ralnevan.common.android.social;

import com.ralnevan.global.android.data.RemoteNotificationResponse;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

/**
 * Holds callback interfaces only. Each callback receives the status and the Error first, in the
 * same order as the other callback holders.
 */
public final class RemoteNotificationCallbacks {

    /*
     * INotificationCallback : defines a generic callback interface for the result of a
     * RemoteNotification operation.
     */
    public static interface INotificationCallback {
        void onNotification(SimpleAPIStatus status, Error error);
    }

    /*
     * IBooleanResultCallback : defines a generic callback interface for an operation that
     * returns a boolean value
     */
    public static interface IBooleanResultCallback {
        void onBooleanResult(SimpleAPIStatus status, Error error, boolean returnVal);
    }

    /*
     * IRemoteNotificationResponseCallback : defines a callback interface for an operation
     * that returns a RemoteNotificationResponse
     */
    public static interface IRemoteNotificationResponseCallback {
        /**
         * The response object is delivered alongside the status and the error, not in place of
         * them.
         */
        void onNotificationResponse(SimpleAPIStatus status, Error error, RemoteNotificationResponse response);
    }
}
