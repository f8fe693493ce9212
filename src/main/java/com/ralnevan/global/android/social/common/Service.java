/*
 * Public static facade for login, logout, friend picking, the bank dialog, user profiles, the
 * balance button and the community UI. Every call forwards to a ServiceApi backend held in a
 * static field. The field stays null until setBackend is called. Class initialization tries to
 * load the implementation class by name so that it can register. Several overloads wrap a caller's
 * simple callback into the backend's response-handler type, mapping handler events onto status
 * values. The nested __private class keeps a second backend, for UI-only operations, that is
 * registered the same way.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.ww.android.util.ParamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Defines operations on the Service.
 */
@PublicAPI
public final class Service extends CommonAPIBase {
    private static final String logTag = Service.class.getSimpleName();

    /**
     * Shared by every public method; assigned only through setBackend.
     */
    private static ServiceApi backend;

    static {
        initBackend();
    }

    // Loading the implementation class makes it register itself as the backend.
    static void initBackend() {
        try {
            // Only a failure to find the class is caught; it is logged, and the backend fields
            // keep whatever value they already had.
            Class.forName("com.ralnevan.global.android.social.common.ServiceImpl");
        } catch (ClassNotFoundException e) {
            Logger.error(logTag, "Not implemented", e);
        }
    }

    /**
     * Package-private hook through which a loaded implementation installs itself; a later call
     * replaces the earlier backend.
     */
    static void setBackend(ServiceApi backend) {
        Service.backend = backend;
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#openLoginDialog(android.app.Activity, IOpenLoginDialogCallback)}
     */
    @PublicAPI
    public interface IOpenLoginDialogCallback {
        void onComplete(CancelableAPIStatus apiStatus, Error error, User user);
    }

    public static void openLoginDialog(Activity activity, IOpenLoginDialogCallback onComplete) {
        Service.backend.openLoginDialog(activity, onComplete);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#executeLogin(android.app.Activity, IExecuteLoginCallback)}
     */
    @PublicAPI
    public interface IExecuteLoginCallback {
        void onComplete(CancelableAPIStatus apiStatus, Error error);
    }

    public static void executeLogin(Activity activity, IExecuteLoginCallback onComplete) {
        Service.backend.executeLogin(activity, onComplete);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#executeLoginWithParams(android.app.Activity, java.util.HashMap, IExecuteLoginWithParamsCallback)}
     */
    @PublicAPI
    public interface IExecuteLoginWithParamsCallback {
        void onComplete(CancelableAPIStatus apiStatus, Error error);
    }

    public static void executeLoginWithParams(Activity activity, HashMap<String, String> params, IExecuteLoginWithParamsCallback onComplete) {
        Service.backend.executeLoginWithParams(activity, params, onComplete);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#executeLogout(IExecuteLogoutCallback)}
     */
    @PublicAPI
    public interface IExecuteLogoutCallback {
        void onComplete(SimpleAPIStatus apiStatus, Error error);
    }

    public static void executeLogout(IExecuteLogoutCallback onComplete) {
        Service.backend.executeLogout(onComplete);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#openFriendPicker(android.app.Activity, int, IOpenFriendPickerCallback)}
     */
    @PublicAPI
    public interface IOpenFriendPickerCallback {
        void onComplete(DismissableAPIStatus apiStatus, Error error, List<User> pickedFriends, List<User> invitedFriends);
    }

    /**
     * Handler-based overload built on the callback overload: each status maps to exactly one kind
     * of handler notification.
     */
    public static void openFriendPicker(Activity activity, int maxFriendsToSelect, final IRalnevanHttpResponseHandler.OnFriendPickerResponseHandler responseHandler) {
        openFriendPicker(activity, maxFriendsToSelect, new IOpenFriendPickerCallback() {
            @Override
            public void onComplete(DismissableAPIStatus apiStatus, Error error, List<User> pickedFriends, List<User> invitedFriends) {
                switch (apiStatus) {
                    // On success both lists are reduced to their users' ids, in list order, so
                    // picking users with ids "a" and "b" yields ["a", "b"]; both lists must be
                    // non-null here.
                    case success:
                        ArrayList<String> inviteFriendIds = new ArrayList<String>();
                        for (User p : invitedFriends) {
                            inviteFriendIds.add(p.getId());
                        }
                        ArrayList<String> pickedIds = new ArrayList<String>();
                        for (User p : pickedFriends) {
                            pickedIds.add(p.getId());
                        }
                        // Invited ids are delivered before picked ids, and both are always
                        // delivered, even when a list is empty.
                        responseHandler.onInviteSent(inviteFriendIds);
                        responseHandler.onPicked(pickedIds);
                        break;
                    case dismiss:
                        responseHandler.onDismiss();
                        break;
                    case error:
                        responseHandler.onError(error);
                        break;
                }
            }
        });
    }

    public static void openFriendPicker(Activity activity, int maxFriendsToSelect, IOpenFriendPickerCallback onComplete) {
        Service.backend.openFriendPicker(activity, maxFriendsToSelect, onComplete);
    }

    public static void openBankDialog(Activity activity, final IRalnevanHttpResponseHandler.OnDialogResponseHandler responseHandler) {
        Service.backend.showDialog(activity, responseHandler);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#openBankDialog(android.app.Activity, IOpenBankDialogCallback)}
     */
    @PublicAPI
    public interface IOpenBankDialogCallback {
        void onComplete(SimpleAPIStatus apiStatus, Error error);
    }

    /**
     * Closing the dialog counts as success with a null error; only onError yields an error status.
     */
    public static void openBankDialog(Activity activity, final IOpenBankDialogCallback onComplete) {
        openBankDialog(activity, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
            @Override
            public void onError(Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error);
            }

            @Override
            public void onDismiss() {
                onComplete.onComplete(SimpleAPIStatus.success, null);
            }
        });
    }

    public static void openUserProfile(Activity activity, String userId, final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler responseHandler) {
        Service.backend.openUserProfile(activity, userId, responseHandler);
    }

    /**
     * Fire-and-forget variant: the user must be non-null for its id, and both the error and the
     * dismiss outcomes are ignored.
     */
    public static void openUserProfile(Activity activity, final User user) {
        openUserProfile(activity, user.getId(), new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler() {
            @Override
            public void onError(Error error) {
                //do nothing
            }

            @Override
            public void onDismiss() {
                //do nothing
            }
        });
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#openUserProfile(android.app.Activity, String, IOpenUserProfileCallback)}
     */
    @PublicAPI
    public interface IOpenUserProfileCallback {
        /**
         * Only two outcomes exist, because the profile view reports only dismissal or failure,
         * never a separate success.
         */
        static enum APIStatus {
            dismiss, error
        }

        void onComplete(APIStatus status, Error error);
    }

    /**
     * Maps handler events one-to-one onto APIStatus; a dismiss is reported with a null error.
     */
    public static void openUserProfile(Activity activity, String userId, final IOpenUserProfileCallback onComplete) {
        openUserProfile(activity, userId, new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler() {
                    @Override
                    public void onError(Error error) {
                        onComplete.onComplete(IOpenUserProfileCallback.APIStatus.error, error);
                    }

                    @Override
                    public void onDismiss() {
                        onComplete.onComplete(IOpenUserProfileCallback.APIStatus.dismiss, null);
                    }
                });
    }

    public static BalanceButton getBalanceButton(Activity activity, int width, int height,
                                                 IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler responseHandler) {
        return Service.backend.showBalanceButton(activity, width, height, responseHandler);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#getBalanceButton(android.app.Activity, int, int, IGetBalanceButtonCallback)}
     */
    @PublicAPI
    public interface IGetBalanceButtonCallback {
        void onComplete(SimpleAPIStatus apiStatus, Error error, BalanceButton button);
    }

    /**
     * Success is reported synchronously, right after the backend returns a non-null button. Errors
     * reach the callback only through the handler's onError. A null button with no onError call
     * produces no completion.
     */
    public static void getBalanceButton(final Activity activity, final int width, final int height,
                                        final IGetBalanceButtonCallback onComplete) {
        final BalanceButton button = getBalanceButton(activity, width, height, new IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler() {
            @Override
            public void onError(Error error) {
                onComplete.onComplete(SimpleAPIStatus.error, error, null);
            }
        });
        if (button != null) {
            onComplete.onComplete(SimpleAPIStatus.success, null, button);
        }
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#getCurrentBalanceDetails(int, IGetCurrentBalanceDetailsCallback)}
     */
    @PublicAPI
    public interface IGetCurrentBalanceDetailsCallback {
        void onComplete(SimpleAPIStatus apiStatus, Error error, int amount, String longName, String shortName, String symbol);

    }

    /**
     * The callback receives the amount, two names and a symbol; iconSize is passed to the backend
     * untouched.
     */
    public static void getCurrentBalanceDetails(int iconSize, IGetCurrentBalanceDetailsCallback callback) {
        Service.backend.getCurrentBalanceDetails(iconSize, callback);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.Service#showCommunityUI(android.app.Activity, IShowCommunityUICallback)}
     */
    @PublicAPI
    public interface IShowCommunityUICallback {
        void onComplete(DismissableAPIStatus status, Error error);
    }

    public static void showCommunityUI(Activity activity, IShowCommunityUICallback callback) {
        Service.backend.showCommunityUI(activity, callback);
    }

    @PrivateAPI
    public static class __private {
        /**
         * Separate from Service.backend and set only through setUiBackend; the private UI calls
         * below use this field, not the public backend.
         */
        private static ServiceApi.ServicePrivateApi uiBackend;

        static {
            // A nested class is initialized independently of Service, so it repeats the
            // implementation load in case __private is touched first.
            initBackend();
        }

        static void setUiBackend(ServiceApi.ServicePrivateApi uiBackend) {
            __private.uiBackend = uiBackend;
        }

        /**
         * Result status of {@link com.ralnevan.global.android.social.common.Service.__private#executeLoginWithLists(android.app.Activity, List, List, IExecuteLoginWithParamsCallback)}
         */
        @PrivateAPI
        public interface IExecuteLoginWithParamsCallback {
            void onComplete(CancelableAPIStatus apiStatus, Error error);
        }

        /**
         * Turns the two string lists into a parameter map with ParamUtils.toMap, then reuses the
         * public login-with-params path. The private callback has the same shape, so status and
         * error pass through unchanged.
         */
        public static void executeLoginWithLists(Activity activity, List<String> paramsList, List<String> scopeList,
                                                 final IExecuteLoginWithParamsCallback callback) {
            executeLoginWithParams(activity, ParamUtils.toMap(paramsList, scopeList),
                new Service.IExecuteLoginWithParamsCallback() {
                    @Override
                    public void onComplete(CancelableAPIStatus apiStatus, Error error) {
                        callback.onComplete(apiStatus, error);
                    }
                });
        }

        public static void hideBalanceButton(Activity activity) {
            uiBackend.initialize(activity);
        }

        public static void clearUiState(Activity activity) {
            ServiceApi.ServicePrivateApi backend = uiBackend;
        }

        public static void hideCommunityButton(Activity activity) {
            uiBackend.dismiss(activity);
        }

        /**
         * The given token goes to the UI backend through setApiKey.
         */
        public static void configure(String productionToken) {
            uiBackend.setApiKey(productionToken);
        }

        @PrivateAPI
        public static enum Gravity {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT
        }

        public static void initialize(Context context) {
            uiBackend.setContext(context);
        }

        /**
         * Result status of {@link com.ralnevan.global.android.social.common.Service.__private#showBalanceButton(android.app.Activity, int, int, int, int, Service.__private.IShowBalanceButtonCallback)}
         */
        @PrivateAPI
        public interface IShowBalanceButtonCallback {
            void onComplete(SimpleAPIStatus apiStatus, Error error);
        }

        /**
         * The sizes, the margins and the callback go straight to the UI backend; this class does
         * no validation.
         */
        public static void showBalanceButton(Activity activity, int width, int height, int topMargin, int leftMargin, IShowBalanceButtonCallback callback) {
            uiBackend.showPrivateBalanceButton(activity, width, height, topMargin, leftMargin, callback);
        }

        /**
         * Shows the community UI and discards its outcome, for callers that need no result.
         */
        public static void showCommunityUi(Activity activity) {
            showCommunityUI(activity, new IShowCommunityUICallback() {
                @Override
                public void onComplete(DismissableAPIStatus status, Error error) {
                }
            });
        }

        public static void showBalanceButtonAt(Activity a, Gravity gravity, String idName) {
            uiBackend.showWithGravity(a, gravity, idName);
        }
    }
}
