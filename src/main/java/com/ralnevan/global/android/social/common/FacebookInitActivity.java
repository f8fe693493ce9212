/*
 * Runs Facebook authorization for the shared session and closes once a result arrives. On first
 * creation it starts tracking and calls authorize with request code 12345. When re-created from
 * saved state, it sends a result with code 0 and a null intent through the same onActivityResult
 * path. finishIfNoResult closes it if no result ever came.
 */
package com.ralnevan.global.android.social.common;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.activity.RalnevanActivity;
import com.ralnevan.global.android.logging.Logger;

@PrivateAPI
public class FacebookInitActivity extends RalnevanActivity {
    private static final String logTag = FacebookInitActivity.class.getSimpleName();

    private boolean resultReceived;

    public FacebookInitActivity() {
        resultReceived = false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (savedInstanceState == null) {
            FacebookSession facebookSession = FacebookSessionSingleton.getInstance();
            facebookSession.trackActivityStart(this);
            // The request code must match the 12345 passed on restore, so both paths report under
            // the same code.
            facebookSession.authorize(this, 12345);
        } else {
            // Restored from a saved state: skip authorization and finish as without a result
            Logger.info(logTag, "Re-created after being destroyed - skip auth");
            // Result code 0 is Activity.RESULT_CANCELED, so the session sees a cancelled result.
            onActivityResult(12345, 0, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        FacebookSession facebookSession = FacebookSessionSingleton.getInstance();
        facebookSession.onActivityResultTracked(this, requestCode, resultCode, intent);
        // Set before finishing, so a later finishIfNoResult call does nothing.
        resultReceived = true;
        finish();
    }

    public void finishIfNoResult() {
        if (!resultReceived) {
            Logger.debug("FacebookInitActivity",
                "No FB app installed or SSO not enabled - manually finishing FacebookInitActivity");
            finish();
        }
    }
}
