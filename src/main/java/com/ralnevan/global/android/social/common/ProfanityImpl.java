/*
 * Registers itself as the Profanity delegate when the class is initialized and checks a message by
 * calling CommonProfanity with a default connection, the base URL and the app key, forwarding
 * status, error and the boolean result to the caller.
 */
package com.ralnevan.global.android.social.common;

import com.ralnevan.common.android.social.CommonProfanity;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.social.util.InvalidParameterException;

/**
 * The Class ProfanityImpl is used to implement Profanity Delegate
 * 
 */
public class ProfanityImpl extends CommonAPIBase implements ProfanityApi {

    static {
        Profanity.setDelegate(new ProfanityImpl());
    }

    @Override
    public final void checkProfanity(String message, final Profanity.ICheckProfanityCallback callback) {
        try {
            // No initialization check is made before this call.
            CommonProfanity.checkProfanity(message,
                    RalnevanImpl.RalnevanState.createDefaultConnection(),
                    RalnevanImpl.RalnevanState.getConfig().getBaseUrl(),
                    Ralnevan.getInstance().getAppKey(),
                    new com.ralnevan.common.android.social.CommonProfanity.ICheckProfanityCallback() {
                        @Override
                        public void onProfanityChecked(SimpleAPIStatus status, Error error, boolean hasProfanity) {
                            callback.onComplete(status, error, hasProfanity);
                        }
                    });
        } catch (InvalidParameterException e) {
            Error paramError = new Error(ErrorMap.COMMON_APIMETHOD_INVALID_ARGUMENT, e);
            // On InvalidParameterException the boolean is false, so callers must read status
            // before trusting hasProfanity.
            callback.onComplete(SimpleAPIStatus.error, paramError, false);
        }
    }
}
