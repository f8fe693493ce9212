/*
 * Shows a Facebook requests dialog with caller-supplied parameters and reports cancel, error or
 * success through an IShowRequestsDialogCallback. It follows the same sequence as the invite task
 * but without the event report. First it registers a pending callback with FacebookSessionImpl
 * whose onSuccess builds the dialog. Then it either calls openSession when publish permission is
 * present, or hands the activity to the impl and requests publish_actions on the active session.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.ErrorMap;

import java.util.Arrays;

final class ShowRequestsDialogTask implements Runnable {
    final Activity activity;
    final Bundle bundle;
    final FacebookSession.IShowRequestsDialogCallback callback;
    final FacebookSessionImpl impl;

    ShowRequestsDialogTask(FacebookSessionImpl impl, Activity activity, Bundle bundle, FacebookSession.IShowRequestsDialogCallback callback) {
        this.impl = impl;
        this.activity = activity;
        this.bundle = bundle;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // A finishing activity gets no pending callback and no result.
        if (!this.activity.isFinishing()) {
            this.impl.addPendingCallback(new FacebookSessionImpl.PendingCallback() {
                @Override
                public final void onSuccess() {
                    // The bundle is passed to the builder as given, so the caller chooses all
                    // request parameters.
                    new WebDialog.RequestsDialogBuilder(ShowRequestsDialogTask.this.activity, Session.getActiveSession(), ShowRequestsDialogTask.this.bundle).setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public final void onComplete(Bundle bundle, FacebookException error) {
                            // Unlike the feed-based tasks, only an explicit
                            // FacebookOperationCanceledException counts as a cancel; a null error
                            // is a success whatever the returned bundle holds.
                            if (error instanceof FacebookOperationCanceledException) {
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
                    // Session cancels and errors use the same statuses as the dialog outcome:
                    // FACEBOOK_CANCEL, or the forwarded Error.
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
            this.impl.trackActivityStart(this.activity);
            // publish_actions is the only permission requested.
            Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(this.activity, Arrays.asList(new String[]{"publish_actions"})));
        }
    }
}
