/*
 * Shows a Facebook feed dialog addressed to one recipient and reports the outcome through an
 * IShowInviteDialogCallback. The dialog is built from the game and reward code invite parameters
 * plus a to field. Running on the given activity, the task records a PlayInviteSendEvent tagged
 * facebookfriend, then registers a pending callback with FacebookSessionImpl whose onSuccess opens
 * the dialog. The session step that follows depends on publish permission: with it, the impl's
 * openSession is called; without it, the active session is asked for publish_actions. The dialog
 * appears only when the pending callback's onSuccess is invoked.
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

import java.util.Arrays;

final class ShowInviteDialogTask implements Runnable {
    final Activity activity;
    final Game game;
    final RewardCampaignCode rewardCode;
    final String recipient;
    final FacebookSession.IShowInviteDialogCallback callback;
    final String campaignId;
    final FacebookSessionImpl impl;

    ShowInviteDialogTask(FacebookSessionImpl impl, Activity activity, Game game, RewardCampaignCode rewardCode, String recipient, String campaignId, FacebookSession.IShowInviteDialogCallback callback) {
        this.impl = impl;
        this.activity = activity;
        this.game = game;
        this.rewardCode = rewardCode;
        this.recipient = recipient;
        this.campaignId = campaignId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Nothing happens for a finishing activity: no event, no pending callback and no callback
        // result.
        if (!this.activity.isFinishing()) {
            final Bundle params = this.impl.buildInviteParams(this.game, this.rewardCode);
            // The recipient is set after the shared parameters are built, so it overrides any to
            // entry already present.
            params.putString("to", this.recipient);
            try {
                // As in the feed task, rewardCode is read unconditionally, and a failed event
                // report is only logged.
                RalnevanState.getEventSession().report(new PlayInviteSendEvent("facebookfriend", this.campaignId, this.rewardCode.getCode()));
            } catch (IEventReporter.EventReportException ex) {
                Logger.error(FacebookSessionImpl.TAG, "Error sending event", ex);
            }
            // The callback is registered before either session branch below, so it is already in
            // place whichever branch runs; params is final so that the deferred dialog can use it.
            this.impl.addPendingCallback(new FacebookSessionImpl.PendingCallback() {
                @Override
                public final void onSuccess() {
                    new WebDialog.FeedDialogBuilder(ShowInviteDialogTask.this.activity, Session.getActiveSession(), params).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public final void onComplete(Bundle values, FacebookException error) {
                            // Without a post id the user closed the dialog without posting
                            if ((error instanceof FacebookOperationCanceledException) || (error == null && (values == null || values.getString("post_id") == null))) {
                                // A cancel, including a dialog closed without a post_id, reports
                                // FACEBOOK_CANCEL here, while any Facebook exception reports
                                // FACEBOOK_ERROR.
                                callback.onResult(CancelableAPIStatus.cancel, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL));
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

                @Override
                public final void onCancel() {
                    // A cancel or error from the session step reaches the caller through the same
                    // callback as the dialog results.
                    callback.onResult(CancelableAPIStatus.cancel, new com.ralnevan.global.android.lang.Error(ErrorMap.FACEBOOK_CANCEL));
                }

                @Override
                public final void onError(com.ralnevan.global.android.lang.Error error) {
                    callback.onResult(CancelableAPIStatus.error, error);
                }
            });
            // The dialog needs publish permission; ask for it first if it is missing
            if (FacebookSessionImpl.hasPublishPermissions()) {
                this.impl.openSession();
                return;
            }
            // The activity is handed to the impl before the permission request, which is built on
            // that same activity.
            this.impl.trackActivityStart(this.activity);
            Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(this.activity, Arrays.asList(new String[]{"publish_actions"})));
        }
    }
}
