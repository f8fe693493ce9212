package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Receives the outcome of an SDK request or screen. Every handler hears of a failure through
 * {@link #onError(Error)}; the nested handlers add the other outcomes of each request.
 */
@PublicAPI
public interface IRalnevanHttpResponseHandler {

    void onError(Error error);

    /**
     * Outcome of the login screen.
     */
    @PublicAPI
    interface OnLoginResponseHandler extends IRalnevanHttpResponseHandler {
        void onComplete(User user);

        void onCancel();
    }

    /**
     * Outcome of a dialog such as the bank.
     */
    @PublicAPI
    interface OnDialogResponseHandler extends IRalnevanHttpResponseHandler {
        void onDismiss();
    }

    /**
     * Outcome of the friend picker: the ids of the friends invited and of those picked.
     */
    @PublicAPI
    interface OnFriendPickerResponseHandler extends IRalnevanHttpResponseHandler {
        void onInviteSent(ArrayList<String> userIds);

        void onPicked(ArrayList<String> userIds);

        void onDismiss();
    }

    /**
     * Outcome of loading one user.
     */
    @PublicAPI
    interface OnGetUserResponseHandler extends IRalnevanHttpResponseHandler {
        void onComplete(User user);
    }

    /**
     * Outcome of the user profile screen.
     */
    @PublicAPI
    interface OnOpenUserProfileResponseHandler extends IRalnevanHttpResponseHandler {
        void onDismiss();
    }

    /**
     * Failure of the balance button; success is the button itself.
     */
    @PublicAPI
    interface OnShowBalanceButtonResponseHandler extends IRalnevanHttpResponseHandler {
    }

    /**
     * Handlers of the SDK's own registration pages.
     */
    @PrivateAPI
    final class __private {
        private __private() {
        }

        /**
         * Outcome of checking that a gamer name is free; a taken name comes with suggestions.
         */
        @PrivateAPI
        public interface OnValidateGamerTagResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess();

            void onNameTaken(Collection<String> suggestions);
        }

        /**
         * Outcome of checking that an e-mail address can be used.
         */
        @PrivateAPI
        public interface OnValidateEmailResponseHandler extends IRalnevanHttpResponseHandler {
            void onSuccess();
        }
    }
}
