package com.ralnevan.global.android.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * Turns a received push message into what the user sees. C2DMBaseReceiver hands each message to
 * the handler that is set, NotificationEmitter by default.
 */
public interface NotificationHandler {
    /**
     * @param intent     the received push intent, its message in the extras
     * @param receivedAt when it was received, in milliseconds since the epoch
     */
    void handleNotification(Context context, Intent intent, long receivedAt);
}
