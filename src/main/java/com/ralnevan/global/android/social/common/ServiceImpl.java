/*
 * Registers ServiceImpl as the backend for Service, and ServiceImplPrivate as its private UI
 * backend, when the class loads, then implements each operation by handing it to RalnevanState,
 * Reward, Games, Balance and the UI launchers. Screen-opening methods check three things in order:
 * initialization, then network, then the shared uiFlightGuard gate. Their result handlers release
 * the gate before they forward the outcome. The private part keeps static state, a balance-button
 * container and one logout observer, that is changed only inside UI-thread runnables. The share
 * flow goes from setContext through openViralChannel, which looks up an active campaign, the
 * current game and a reward code.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.android.analytics.internal.PlayInviteSendEvent;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.bank.Balance;
import com.ralnevan.global.android.bank.IBankAnalyticsManager;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.data.Game;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.logging.Ref;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.us.android.data.MBUParcelableUser;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.us.android.data.RewardCampaignCode;
import com.ralnevan.ww.android.Session;
import com.ralnevan.ww.android.bank.ui.USBalanceButton;
import com.ralnevan.ww.android.bank.ui.USBankActivity;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.social.Reward;
import com.ralnevan.ww.android.social.UserFetcher;
import com.ralnevan.ww.android.social.ui.CommunityButtonController;
import com.ralnevan.ww.android.social.ui.USFriendPickerActivity;
import com.ralnevan.ww.android.social.ui.UserProfileLauncher;
import com.ralnevan.ww.android.util.UiTasks;

import java.util.HashMap;
import java.util.List;
import java.util.Observer;

public final class ServiceImpl extends CommonAPIBase implements ServiceApi {
    /**
     * Shared visibility gate taken from RalnevanState. showUi() returns false while another Ralnevan
     * screen holds it, and every path that gets true must end in hideUi() or later screens stay
     * blocked.
     */
    static final RalnevanState.UiVisibility uiFlightGuard;

    static {
        // Runs once when the class is initialized, so Service only gets these backends after
        // something has loaded ServiceImpl.
        Service.setBackend(new ServiceImpl());
        Service.__private.setUiBackend(new ServiceImplPrivate());
        // The gate is the same object as RalnevanState.visibility, so any screen that takes it
        // through RalnevanState also blocks the screens opened here, and the reverse holds too.
        uiFlightGuard = RalnevanState.visibility;
    }

    /**
     * Private API implementation. Its static fields are shared by every instance and by the static
     * helpers showBank and openViralChannel.
     */
    public static final class ServiceImplPrivate extends CommonAPIBase.__private implements ServiceApi.ServicePrivateApi {
        /**
         * On success the callback receives the campaign uid, the chosen code and the current game.
         * On every error path those three arguments are null and only status and error carry
         * information.
         */
        public interface RewardCodeCallback {
            void onResult(SimpleAPIStatus status, Error error, String campaignId, RewardCampaignCode rewardcode, Game game);
        }

        /**
         * The one balance-button overlay this class tracks. It is replaced when stale and set to
         * null by removeBalanceContainer, always from a UI-thread runnable.
         */
        static RelativeLayout balanceContainer = null;

        /**
         * Observer from the most recent showPrivateBalanceButton call. It is kept so the next call
         * can unregister it, which leaves at most one logout listener registered by this code.
         */
        static Observer logoutObserver = null;

        @Override
        public final void setApiKey(String apiKey) {
            // Passes the key to UiTasks.create together with the context stored in RalnevanState,
            // then executes the returned task.
            UiTasks.create(RalnevanState.getContext(), apiKey).execute();
        }

        /**
         * Chains two async lookups: active campaigns first, then the current game. Only after both
         * succeed is a code chosen from the first campaign. A code whose channel equals the
         * argument is preferred, and "global" is the fallback. Example: channel "sms" with codes
         * [global, email] gives the global code, while codes [email] alone give BAD_REQUEST.
         */
        public static void openViralChannel(final String channel, final RewardCodeCallback callback) {
            Reward.getActiveCampaigns(new Reward.IGetActiveCampaignsCallback() {
                @Override
                public final void onComplete(SimpleAPIStatus status, Error error, final List<RewardCampaign> activeCampaigns) {
                    // A failed campaign fetch skips the game lookup entirely and goes to the outer
                    // else branch.
                    if (status == SimpleAPIStatus.success) {
                        Games.getCurrentGame(new Games.IGetCurrentGameCallback() {
                            @Override
                            public final void onComplete(SimpleAPIStatus status, Error error, Game currentGame) {

                                if (status == SimpleAPIStatus.success) {
                                    // The empty-campaign check runs only after the game fetch has
                                    // succeeded, so an empty list still costs one game request
                                    // before it reports BAD_REQUEST.
                                    if (activeCampaigns.isEmpty()) {
                                        callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.BAD_REQUEST), null, null, null);
                                        return;
                                    }
                                    // Only the campaign at index 0 is considered, in the order
                                    // Reward returned. Codes of later campaigns are never
                                    // searched.
                                    List<RewardCampaignCode> rewardcodes = activeCampaigns.get(0).getCodes();

                                    // Find campaigncode with specified channel
                                    RewardCampaignCode rewardcode = null;
                                    // Linear scan that stops at the first exact, case-sensitive
                                    // channel match, so duplicate channels resolve to the earliest
                                    // code.
                                    for (int i = 0; i < rewardcodes.size(); i++) {
                                        if (rewardcodes.get(i).getChannel().equals(channel)) {
                                            rewardcode = rewardcodes.get(i);
                                            break;
                                        }
                                    }

                                    // If it does not exist; Use the campaigncode with the global channel
                                    if (rewardcode == null) {
                                        // Logs the whole first campaign as JSON so the missing
                                        // channel can be seen next to the codes that do exist.
                                        Logger.error("openOSViralChannel", "No campaigncode with channel '" + channel + "' found in campaign: " + activeCampaigns.get(0).toJsonStringForTunnel() + ". Switching to global..");
                                        // Second scan with the same first-match rule, this time
                                        // for the "global" channel.
                                        for (int i = 0; i < rewardcodes.size(); i++) {
                                            if (rewardcodes.get(i).getChannel().equals("global")) {
                                                rewardcode = rewardcodes.get(i);
                                                break;
                                            }
                                        }

                                        // If global does not exist either; then return error
                                        if (rewardcode == null) {
                                            Logger.error("openOSViralChannel", "Global not found either");
                                            callback.onResult(SimpleAPIStatus.error, new Error(ErrorMap.BAD_REQUEST), null, null, null);
                                            return;
                                        }
                                    }

                                    // The reported campaign id is the uid of the same first
                                    // campaign the code came from.
                                    callback.onResult(SimpleAPIStatus.success, null, activeCampaigns.get(0).getUid(), rewardcode, currentGame);
                                } else {
                                    // Game lookup failure: forwards the game error unchanged.
                                    callback.onResult(SimpleAPIStatus.error, error, null, null, null);
                                }
                            }
                        });
                    } else {
                        // Campaign lookup failure: forwards the campaign error unchanged.
                        callback.onResult(SimpleAPIStatus.error, error, null, null, null);
                    }
                }
            });
        }

        @Override
        public final void setContext(final Context context) {
            // Without network it shows the no-network message through UiTasks and returns. No
            // dialog is shown and no lookup starts.
            if (!RalnevanState.hasNetwork()) {
                UiTasks.create(context, RalnevanResource.getStringId("ralnevan_no_network_message"))
                .execute();
                return;
            }

            // The progress dialog stays up until openViralChannel answers. Cancelling it only sets
            // the flag below; the lookups keep running and their result is ignored.
            final ProgressDialog dialog = new ProgressDialog(context);
            // Ref gives the anonymous listeners a mutable flag that they share.
            final Ref<Boolean> isCanceled = new Ref<>(false);

            dialog.setMessage(context.getString(RalnevanResource
                    .getStringId("ralnevan_please_wait")));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    isCanceled.value = true;
                }
            });
            dialog.show();

            openViralChannel("global", new RewardCodeCallback() {
                @Override
                public final void onResult(SimpleAPIStatus status, Error error, String campaignId, RewardCampaignCode rewardcode, Game currentGame) {
                    // The dialog is dismissed on every outcome, including after a cancel, where it
                    // is usually no longer showing.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A success that arrives after the user cancelled opens nothing. An error is
                    // still logged even if the user cancelled.
                    if (status == SimpleAPIStatus.success && !isCanceled.value) {
                        String viralMessage = rewardcode.getMarketingCopy();
                        String gameName = currentGame.getName();

                        // Plain-text ACTION_SEND with the game name as subject and the code's
                        // marketing copy as body.
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the share screen from the task
                        // when the task is reset from the launcher.
                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, gameName);
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, viralMessage);
                        // Chooser title comes from a string resource with the __gamename__
                        // placeholder filled in. For example, a template "Play __gamename__" with
                        // game "Chess" becomes "Play Chess".
                        String shareTitle = context.getString(
                            RalnevanResource.getStringId("ralnevan_osviral_title")
                        ).replace("__gamename__", gameName);

                        //Send event that play invite has been sent
                        try {
                            // The invite event is reported under the "other" channel before the
                            // chooser opens. A reporting failure is only logged, and the chooser
                            // is still shown.
                            RalnevanState.getEventSession().report(
                                    new PlayInviteSendEvent("other", campaignId,
                                            rewardcode.getCode()));
                        } catch (IEventReporter.EventReportException e) {
                            Logger.warn("ServiceImpl", "Error sending event", e);
                        }

                        // Starts the chooser from the caller's context. With a non-Activity
                        // context the launch depends on the flags set above.
                        context.startActivity(Intent.createChooser(sharingIntent,
                                shareTitle));
                    } else if (status == SimpleAPIStatus.error) {
                        Logger.warn("ServiceImpl", "openOSViralChannel encountered error: ", error);
                    }
                }
            });
        }

        @Override
        public final void initialize(Activity activity) {
            // Initialization here only removes any balance overlay left over from an earlier show.
            removeBalanceContainer(activity);
        }

        /**
         * View changes must happen on the UI thread, so the removal is posted there. The static
         * reference is cleared even when the container was already detached, which makes the next
         * show build a fresh one.
         */
        static void removeBalanceContainer(Activity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (balanceContainer != null && balanceContainer.getParent() != null) {
                        ((ViewManager)balanceContainer.getParent()).removeView(balanceContainer);
                    }
                    balanceContainer = null;
                }
            });
        }

        @Override
        public final void showPrivateBalanceButton(final Activity activity, final int x, final int y, final int width, final int height, final Service.__private.IShowBalanceButtonCallback callback) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // When not initialized, the callback gets an invalid-session error and no view
                    // or observer is created.
                    if (!isRalnevanInitialized()) {
                        Logger.error("ServiceImpl", "Ralnevan object is not initialized.");
                        callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION));
                    } else {
                        // Display size is used only to keep the button inside the screen's right
                        // and bottom edges.
                        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
                        int disWidth = defaultDisplay.getWidth();
                        int disHeight = defaultDisplay.getHeight();
                        // Reuses the existing container when its button can be found by the fixed
                        // id assigned at creation and its window is neither INVISIBLE nor GONE. In
                        // that case only the size and position are updated.
                        if (balanceContainer != null) {
                            USBalanceButton balanceButton = (USBalanceButton) balanceContainer.findViewById(543212345);
                            if (balanceButton != null && balanceContainer.getWindowVisibility() != View.INVISIBLE && balanceContainer.getWindowVisibility() != View.GONE) {
                                balanceButton.initialize(width, height);
                                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(balanceButton.getLayoutParams());
                                // Clamps the margin so the button's far edge stays on screen.
                                // Example: display width 1080, button width 200, x 1000 gives
                                // leftMargin min(1000, 880) = 880. Values smaller than the limit
                                // are used as given.
                                layout.leftMargin = Math.min(x, disWidth - width);
                                layout.topMargin = Math.min(y, disHeight - height);
                                balanceButton.setLayoutParams(layout);
                            } else {
                                // A container that cannot be reused is forgotten here, so the
                                // block below builds and attaches a new one.
                                balanceContainer = null;
                            }
                        }
                        if (balanceContainer == null) {
                            balanceContainer = new RelativeLayout(activity);
                            USBalanceButton balanceButton = new USBalanceButton(activity);
                            balanceButton.initialize(width, height);
                            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(balanceButton.getLayoutParams());
                            layout.leftMargin = Math.min(x, disWidth - width);
                            layout.topMargin = Math.min(y, disHeight - height);
                            balanceButton.setLayoutParams(layout);
                            // Assigns the id that the reuse branch above searches for on later
                            // calls.
                            balanceButton.setId(543212345);
                            balanceContainer.addView(balanceButton);
                            // addContentView places the container over the activity's existing
                            // content instead of replacing it.
                            activity.getWindow().addContentView(balanceContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }

                        // Set up observing to handle user logout.
                        if (logoutObserver != null) {
                            NotificationCenter.__private.getInstance().removeObserver(logoutObserver);
                        }
                        // The callback has to unregister itself, but the observer handle only
                        // exists once addObserver returns. The Ref carries that handle into the
                        // anonymous class.
                        final Ref localRef = new Ref<Observer>(null);
                        localRef.value = NotificationCenter.__private.getInstance()
                                .addObserver("UserLogout", new NotificationCenter.INotificationCenterCallback() {
                                        @Override
                                        public final void onNotificationReceived(Notification notification) {
                                            // User logged out. Remove the balance container.
                                            removeBalanceContainer(activity);
                                            // A logout removes the overlay and unregisters this
                                            // observer, so each observer reacts to at most one
                                            // "UserLogout" notification.
                                            NotificationCenter.__private.getInstance().removeObserver((Observer) localRef.value);
                                            // Clears the static field only if it still points at
                                            // this observer. A later show may already have
                                            // installed a newer one, and that one must stay.
                                            if (logoutObserver == localRef.value) {
                                                logoutObserver = null;
                                            }
                                        }
                                });
                        logoutObserver = (Observer) localRef.value;

                        // Success is reported only after the button is placed and the logout
                        // observer is registered.
                        callback.onComplete(SimpleAPIStatus.success, null);
                    }
                }
            });
        }

        @Override
        public final void dismiss(Activity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // Hides the community button only if its controller exists. Otherwise the call
                    // does nothing.
                    if (CommunityButtonController.isCreated()) {
                        CommunityButtonController.getInstance().hide();
                    }
                }
            });
        }

        @Override
        public final void showWithGravity(final Activity activity, final Service.__private.Gravity gravity, final String positionId) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    // The controller is created on the first show and reused afterwards. show is
                    // then given the activity, gravity and position id.
                    if (!CommunityButtonController.isCreated()) {
                        CommunityButtonController.create(activity);
                    }
                    CommunityButtonController controller = CommunityButtonController.getInstance();
                    controller.show(activity, gravity, positionId);
                }
            });
        }

        /**
         * Checks run in the order initialization, network, gate, and the gate is taken only after
         * the first two pass, so those early errors have nothing to release. Once showUi returns
         * true, both the dismiss path and the error path of the wrapper call hideUi.
         */
        public static void showBank(final Activity activity, IBankAnalyticsManager analyticsManager, final IRalnevanHttpResponseHandler.OnDialogResponseHandler handler) {
            if (!isRalnevanInitialized()) {
                handler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
            } else if (!RalnevanState.hasNetwork()) {
                handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
            } else if (!uiFlightGuard.showUi()) {
                handler.onError(new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
            } else {
                    USBankActivity.open(activity, analyticsManager, new IRalnevanHttpResponseHandler.OnDialogResponseHandler() {
                        @Override
                        public final void onDismiss() {
                            // The gate is released before the caller's handler runs, so the
                            // handler can open another Ralnevan screen.
                            uiFlightGuard.hideUi();
                            handler.onDismiss();
                        }

                        @Override
                        public final void onError(Error error) {
                            // The gate is released on error as well, so a failed bank screen does
                            // not block later screens.
                            uiFlightGuard.hideUi();
                            handler.onError(error);
                        }
                    });
            }
        }

    }

    /**
     * Returns null after onError when Ralnevan is not initialized. Callers must handle null. The
     * button is not attached to any view here.
     */
    @Override
    public final BalanceButton showBalanceButton(final Activity activity, int width, int height,
                                                 final IRalnevanHttpResponseHandler.OnShowBalanceButtonResponseHandler handler) {
        USBalanceButton button = null;
        if (!ServiceImplPrivate.isRalnevanInitialized()) {
            Logger.error("ServiceImpl", "Ralnevan object is not initialized.");
            handler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
        } else {
            button = new USBalanceButton(activity);
            button.initialize(width, height);
        }
        return button;
    }

    @Override
    public final void getCurrentBalanceDetails(final int level, final Service.IGetCurrentBalanceDetailsCallback callback) {
        // Forwards the level and passes the balance fields back unchanged, renaming only the
        // callback method.
        Balance.getBalanceDetails(level, new Balance.IGetCurrentBalanceDetailsCallback() {
            @Override
            public final void onBalanceDetails(SimpleAPIStatus status, Error error, int balance, String icon, String description, String currencyName) {
                callback.onComplete(status, error, balance, icon, description, currencyName);
            }
        });
    }

    @Override
    public final void openLoginDialog(Activity activity, final Service.IOpenLoginDialogCallback callback) {
        // Opens the login dialog without extra parameters and turns the handler's three outcomes
        // into CancelableAPIStatus values. The user is passed on only on success.
        RalnevanState.openLoginDialog(activity, null, new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
            @Override
            public final void onComplete(User loggedInUser) {
                callback.onComplete(CancelableAPIStatus.success, null, loggedInUser);
            }

            @Override
            public final void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null, null);
            }

            @Override
            public final void onError(Error error) {
                callback.onComplete(CancelableAPIStatus.error, error, null);
            }
        });
    }

    @Override
    public final void executeLogin(Activity activity, final Service.IExecuteLoginCallback callback) {
        // Same dialog and same status mapping as openLoginDialog, but the logged-in user is
        // dropped.
        RalnevanState.openLoginDialog(activity, null, new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
            @Override
            public final void onComplete(User loggedInUser) {
                callback.onComplete(CancelableAPIStatus.success, null);
            }

            @Override
            public final void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null);
            }

            @Override
            public final void onError(Error error) {
                callback.onComplete(CancelableAPIStatus.error, error);
            }
        });
    }

    @Override
    public final void executeLoginWithParams(Activity activity, HashMap<String, String> params, final Service.IExecuteLoginWithParamsCallback callback) {
        // Like executeLogin, except that the caller's params map is handed to the login dialog.
        RalnevanState.openLoginDialog(activity, params, new IRalnevanHttpResponseHandler.OnLoginResponseHandler() {
            @Override
            public final void onComplete(User loggedInUser) {
                callback.onComplete(CancelableAPIStatus.success, null);
            }

            @Override
            public final void onCancel() {
                callback.onComplete(CancelableAPIStatus.cancel, null);
            }

            @Override
            public final void onError(Error error) {
                callback.onComplete(CancelableAPIStatus.error, error);
            }
        });
    }

    @Override
    public final void executeLogout(final Service.IExecuteLogoutCallback callback) {
        // While a login is in flight, logout fails at once with LOGINREG_ALREADY_IN_FLIGHT and
        // leaves the session untouched.
        if ( RalnevanState.loginInFlight.get() ) {
            callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.LOGINREG_ALREADY_IN_FLIGHT));
        } else {
            try {
                // Disable remote notifications
                RemoteNotification.setRemoteNotificationsEnabled(false, new RemoteNotification.ISetRemoteNotificationsEnabledCallback() {
                    @Override
                    public final void onComplete(SimpleAPIStatus status, Error error) {
                        Logger.debug("ServiceImpl", "Status: " + status);
                        Logger.debug("ServiceImpl", "Error: " + error);
                    }
                });

                // Clear Ralnevan data
                RalnevanState.getSessionHandler().logout();

                // Clear Ralnevan session data
                Session session = RalnevanState.getSession();
                // Tokens are cleared only when both a session and its token store exist. Otherwise
                // this step is skipped.
                if (session != null && session.getTokenStore() != null) {
                    session.getTokenStore().clearTokens();
                }

                // Logout from facebook
                FacebookSessionSingleton.getInstance().logout(new FacebookSession.ILogoutCallback() {
                    @Override
                    public final void onResult(SimpleAPIStatus status, Error error) {
                        // Pass through the results to the callers callback
                        callback.onComplete(status, error);
                    }
                });
            } catch (InvalidConfigurationException e) {
                Logger.warn("ServiceImpl", "Invalid config" ,e);
                callback.onComplete(SimpleAPIStatus.error, new Error(ErrorMap.INVALID_DATA));
            }
        }
    }

    @Override
    public final void openFriendPicker(Activity activity, int maxSelectionCount, final Service.IOpenFriendPickerCallback callback) {
        // Same three checks as showBank, in the same order. After a successful showUi, the gate is
        // released when the picker reports any status.
        if (ServiceImplPrivate.isRalnevanInitialized() == false) {
            callback.onComplete(DismissableAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION), null, null);
        } else if (!RalnevanState.hasNetwork()) {
            callback.onComplete(DismissableAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE), null, null);
        } else if (!uiFlightGuard.showUi()) {
            callback.onComplete(DismissableAPIStatus.error, new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING), null, null);
        } else {
            USFriendPickerActivity.openFriendPicker(activity, maxSelectionCount, new Service.IOpenFriendPickerCallback() {
                @Override
                public final void onComplete(DismissableAPIStatus status, Error error, List<User> selectedFriends, List<User> invitableFriends) {
                    // Releases the gate before forwarding the result, so the callback can open
                    // another gated screen.
                    uiFlightGuard.hideUi();
                    callback.onComplete(status, error, selectedFriends, invitableFriends);
                }
            });
        }
    }

    @Override
    public final void showDialog(Activity activity, final IRalnevanHttpResponseHandler.OnDialogResponseHandler handler) {
        // Opens the bank screen with no analytics manager and inherits showBank's checks and gate
        // handling.
        ServiceImplPrivate.showBank(activity, null, handler);
    }

    @Override
    public final void openUserProfile(final Activity activity, String userId, final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler handler) {
        if (!ServiceImplPrivate.isRalnevanInitialized()) {
            Logger.error("ServiceImpl", "Ralnevan object is not initialized.");
            handler.onError(new Error(ErrorMap.COMMON_APIINVALID_SESSION));
        } else if (!RalnevanState.hasNetwork()) {
            handler.onError(new Error(ErrorMap.NETWORK_UNAVAILABLE));
        } else if (!uiFlightGuard.showUi()) {
            handler.onError(new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
        } else {
            // Stays null, so profiles opened through this method carry no origin.
            String origin = null;

            // Reads the current session user's id. The session and its user are expected to be
            // present once initialization has passed.
            String selfUserId = RalnevanState.getSession().getUser().getId();

            // A null userId compares unequal, so it takes the fetch branch.
            final boolean isSelf = selfUserId.equals(userId);

            // Wraps the caller's handler so that closing the profile or failing after launch
            // releases the gate first.
            final IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler customHandler = new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler() {
                @Override
                public final void onDismiss() {
                    uiFlightGuard.hideUi();
                    handler.onDismiss();
                }

                @Override
                public final void onError(Error error){
                    uiFlightGuard.hideUi();
                    handler.onError(error);
                }
            };

            if (isSelf) {
                // Converts the session user to MBUParcelableUser through a JSON round trip, so no
                // network fetch is needed for one's own profile.
                MBUParcelableUser profile = MBUParcelableUser.fromJson(RalnevanState.getSession().getUser().toJson());
                UserProfileLauncher.open(activity, profile, isSelf, origin, customHandler);
            } else {
                try {
                    // Fetches the other user with a default connection, the configured base URL
                    // and the app key. The profile opens only after the fetch completes.
                    UserFetcher.fetchUser(RalnevanState.createDefaultConnection(), RalnevanState.getConfig().getBaseUrl(), Ralnevan.getInstance().getAppKey(), userId, new IRalnevanHttpResponseHandler.OnGetUserResponseHandler() {
                        @Override
                        public final void onComplete(User user) {
                            // The fetched User is cast to MBUParcelableUser before the launcher
                            // receives it.
                            UserProfileLauncher.open(activity, (MBUParcelableUser)user, isSelf, null, customHandler);
                        }

                        @Override
                        public final void onError(Error error) {
                            // A fetch failure releases the gate directly, because the profile
                            // screen never opened and customHandler is not involved.
                            uiFlightGuard.hideUi();
                            handler.onError(error);
                        }
                    });
                } catch (InvalidCredentialsConfigurationException e) {
                    e.printStackTrace();
                    // A credentials configuration failure is reported as INVALID_DATA through
                    // customHandler, which also releases the gate.
                    customHandler.onError(new Error(ErrorMap.INVALID_DATA));
                }
            }

        }

    }

    @Override
    public final void showCommunityUI(Activity activity, final Service.IShowCommunityUICallback callback) {
        // Uses the same checks and gate as the other screens. The community UI is the current
        // user's own profile, opened with origin "GamesList".
        if (!ServiceImplPrivate.isRalnevanInitialized()) {
            Logger.error("ServiceImpl", "Ralnevan object is not initialized.");
            callback.onComplete(DismissableAPIStatus.error, new Error(ErrorMap.COMMON_APIINVALID_SESSION));
        } else if (!RalnevanState.hasNetwork()) {
            callback.onComplete(DismissableAPIStatus.error, new Error(ErrorMap.NETWORK_UNAVAILABLE));
        } else if (!uiFlightGuard.showUi()) {
            callback.onComplete(DismissableAPIStatus.error, new Error(ErrorMap.UI_ACTIVITY_ALREADY_SHOWING));
        } else {
            IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler profileHandler = new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler() {
                @Override
                public final void onDismiss() {
                    uiFlightGuard.hideUi();
                    // Closing the profile maps to DismissableAPIStatus.dismiss with no error.
                    callback.onComplete(DismissableAPIStatus.dismiss, null);
                }

                @Override
                public final void onError(Error error) {
                    uiFlightGuard.hideUi();
                    callback.onComplete(DismissableAPIStatus.error, error);
                }
            };
            // The session user is converted through JSON as in openUserProfile and opened with
            // isSelf set to true.
            UserProfileLauncher.open(activity, MBUParcelableUser.fromJson(RalnevanState.getSession().getUser().toJson()), true, "GamesList", profileHandler);
        }
    }
}
