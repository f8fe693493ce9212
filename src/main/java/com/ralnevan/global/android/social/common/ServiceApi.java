/*
 * Declares service-level UI and session calls tied to an Activity: balance button, community UI,
 * login and logout, user profile, friend picker and dialogs, plus a balance detail lookup by
 * currency. Most calls report through a callback type from Service; showBalanceButton,
 * openUserProfile and showDialog take a handler from IRalnevanHttpResponseHandler instead. The
 * nested private interface holds setup calls for the API key, context and initialization, plus
 * display by position and size or by gravity and label.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;

import java.util.HashMap;

public interface ServiceApi {
    interface ServicePrivateApi {
        void setApiKey(String apiKey);

        void initialize(Activity activity);

        /**
         * Unlike the public showBalanceButton, this variant also takes width and height, returns
         * nothing and reports via a Service callback.
         */
        void showPrivateBalanceButton(Activity activity, int x, int y, int width, int height,
                Service.__private.IShowBalanceButtonCallback callback);

        void dismiss(Activity activity);

        void setContext(Context context);

        void showWithGravity(Activity activity, Service.__private.Gravity gravity, String label);
    }

    /**
     * The only method in either interface that returns a value: the BalanceButton, along with
     * reporting to its handler.
     */
    BalanceButton showBalanceButton(Activity activity, int x, int y,
            IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler handler);

    void showCommunityUI(Activity activity, Service.IShowCommunityUICallback callback);

    void getCurrentBalanceDetails(int currency, Service.IGetCurrentBalanceDetailsCallback callback);

    void openLoginDialog(Activity activity, Service.IOpenLoginDialogCallback callback);

    void openUserProfile(Activity activity, String userId,
            IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler handler);

    void executeLogin(Activity activity, Service.IExecuteLoginCallback callback);

    void executeLogout(Service.IExecuteLogoutCallback callback);

    void openFriendPicker(Activity activity, int maxFriends, Service.IOpenFriendPickerCallback callback);

    void showDialog(Activity activity, IRalnevanHttpResponseHandler.OnDialogResponseHandler handler);

    void executeLoginWithParams(Activity activity, HashMap<String, String> params,
            Service.IExecuteLoginWithParamsCallback callback);
}
