/*
 * Shows a Facebook feed dialog built from the invite parameters for a game and reward code, and
 * reports the outcome through an IShowShareDialogCallback. Run as a Runnable, it gets the
 * parameters from FacebookSessionImpl, records a PlayInviteSendEvent tagged facebookself, then
 * opens the dialog on the active session. Unlike the invite and requests tasks, it shows the
 * dialog at once, without registering a pending callback or checking publish permission.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.PlayInviteSendEvent;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.us.android.data.RewardCampaignCode;

final class ShowFeedDialogTask implements Runnable {
    final Activity activity;
    final Game game;
    final RewardCampaignCode rewardCode;
    final FacebookSession.IShowShareDialogCallback callback;
    final String campaignId;
    final FacebookSessionImpl impl;

    ShowFeedDialogTask(FacebookSessionImpl impl, Activity activity, Game game, RewardCampaignCode rewardCode, String campaignId, FacebookSession.IShowShareDialogCallback callback) {
        this.impl = impl;
        this.activity = activity;
        this.game = game;
        this.rewardCode = rewardCode;
        this.campaignId = campaignId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A finishing activity cannot host the dialog, so nothing is shown and the callback is
        // never called in that case.
        if (!this.activity.isFinishing()) {
            Bundle params = this.impl.buildInviteParams(this.game, this.rewardCode);
            try {
                // rewardCode must be non-null, because its code is read unconditionally; a failed
                // report is only logged, so the dialog still opens.
                RalnevanState.getEventSession().report(new PlayInviteSendEvent("facebookself", this.campaignId, this.rewardCode.getCode()));
            } catch (IEventReporter.EventReportException ex) {
                Logger.error(FacebookSessionImpl.TAG, "Error sending event", ex);
            }
            new WebDialog.FeedDialogBuilder(this.activity, Session.getActiveSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public final void onComplete(Bundle values, FacebookException error) {
                    // Without a post id the user closed the dialog without posting
                    if ((error instanceof FacebookOperationCanceledException) || (error == null && (values == null || values.getString("post_id") == null))) {
                        // For example, a null error with values lacking post_id counts as a cancel
                        // and reports USER_CANCELLED; both FacebookServiceException and any other
                        // exception map to FACEBOOK_ERROR with the cause attached.
                        callback.onResult(CancelableAPIStatus.cancel, new com.ralnevan.global.android.lang.Error(ErrorMap.USER_CANCELLED));
                    } else if (error instanceof FacebookServiceException) {
                        callback.onResult(CancelableAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_ERROR, error));
                    } else if (error != null) {
                        callback.onResult(CancelableAPIStatus.error, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_ERROR, error));
                    } else {
                        callback.onResult(CancelableAPIStatus.success, null);
                    }
                }
            }).build().show();
        }
    }
}
