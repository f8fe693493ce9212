/*
 * Lazily creates one shared FacebookSession, a FacebookSessionImpl built on the first call to
 * getInstance, and returns that same object on every later call; both the creation and the read
 * happen while the class lock is held.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;

@PrivateAPI
public class FacebookSessionSingleton {
    private static FacebookSession instance = null;

    private FacebookSessionSingleton() {
    }

    public static synchronized FacebookSession getInstance() {
        FacebookSession facebookSession;
        synchronized (FacebookSessionSingleton.class) {
            if (instance == null) {
                // Built with the global Ralnevan context and a null second argument.
                instance = new FacebookSessionImpl(RalnevanState.getContext(), null);
            }
            facebookSession = instance;
        }
        return facebookSession;
    }
}
