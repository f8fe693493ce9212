package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.Ralnevan;

public abstract class CommonAPIBase {

    @PrivateAPI
    public static class __private {
        /**
         * Initialized here means the Ralnevan session is valid, not only that setup ran.
         */
        public static boolean isRalnevanInitialized() {
            return Ralnevan.__private.isSessionValid();
        }
    }
}
