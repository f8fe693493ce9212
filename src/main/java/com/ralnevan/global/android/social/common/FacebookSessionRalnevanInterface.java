/*
 * Adapts FacebookSession for the tunnel. Each static method wraps the caller's callback in the
 * matching FacebookSession callback, forwards the call to the instance that
 * FacebookSessionSingleton returns at that moment, and relays status, error and any result
 * unchanged through onComplete. The class holds no state and cannot be instantiated, so each
 * result is relayed directly on whatever thread the session delivers it.
 */
package com.ralnevan.global.android.social.common;

import android.app.Activity;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.data.FacebookUser;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.MBUUser;

import java.util.List;

/**
 * The Facebook calls that the web pages reach through the tunnel; each one runs on the
 * {@link FacebookSessionSingleton} instance.
 */
@PrivateAPI
public final class FacebookSessionRalnevanInterface {

    /**
     * The tunnel-side callbacks match FacebookSession's callbacks parameter for parameter, with
     * onResult renamed to onComplete.
     */
    @PrivateAPI
    public interface ILinkAccountCallback {
        void onComplete(SimpleAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface IsSessionValidCallback {
        void onComplete(SimpleAPIStatus status, boolean isValid);
    }

    @PrivateAPI
    public interface LoginCallback {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface ShareDialogCallback {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface InviteDialogCallback {
        void onComplete(CancelableAPIStatus status, Error error);
    }

    @PrivateAPI
    public interface GetFriendsCallback {
        void onComplete(SimpleAPIStatus status, Error error, List<FacebookUser> friends);
    }

    private FacebookSessionRalnevanInterface() {
    }

    /**
     * Links the current Facebook account to the logged in user, who keeps the e-mail address he
     * has and takes the first name; the last name is not stored.
     */
    public static void linkCurrentUserToCurrentFacebookAccount(String facebookId, String firstName, String lastName,
            final ILinkAccountCallback callback) {
        // The session user is cast to MBUUser only to read the e-mail. When no user is logged in,
        // null is passed on as the e-mail instead.
        MBUUser user = (MBUUser) RalnevanState.getSession().getUser();
        FacebookSessionSingleton.getInstance().linkFacebookAccount(facebookId, user == null ? null : user.getEmail(),
                firstName, new FacebookSession.ILinkCurrentUserToCurrentFacebookAccountCallback() {
                    @Override
                    public void onResult(SimpleAPIStatus status, Error error) {
                        // The callback is not checked for null, so a null callback throws
                        // NullPointerException when the result arrives rather than when the call
                        // starts.
                        callback.onComplete(status, error);
                    }
                });
    }

    public static void isSessionValid(final IsSessionValidCallback callback) {
        // The singleton is looked up on every call rather than cached, so each call reaches
        // whatever instance it holds at that time.
        FacebookSessionSingleton.getInstance().checkSessionValid(new FacebookSession.IIsSessionValidCallback() {
            @Override
            public void onResult(SimpleAPIStatus status, boolean isValid) {
                callback.onComplete(status, isValid);
            }
        });
    }

    /**
     * Login, share and invite report a CancelableAPIStatus. Linking, the validity check and
     * friends use SimpleAPIStatus.
     */
    public static void loginToFacebook(Activity activity, final LoginCallback callback) {
        FacebookSessionSingleton.getInstance().loginToFacebook(activity, new FacebookSession.ILoginToFacebookCallback() {
            @Override
            public void onResult(CancelableAPIStatus status, Error error) {
                callback.onComplete(status, error);
            }
        });
    }

    public static void showShareDialog(Activity activity, final ShareDialogCallback callback) {
        FacebookSessionSingleton.getInstance().showShareDialog(activity, new FacebookSession.IShowShareDialogCallback() {
            @Override
            public void onResult(CancelableAPIStatus status, Error error) {
                callback.onComplete(status, error);
            }
        });
    }

    public static void showInviteDialog(Activity activity, String userId, final InviteDialogCallback callback) {
        // userId is passed on as the message argument of FacebookSession.showInviteDialog. The
        // session receives no separate user id.
        FacebookSessionSingleton.getInstance().showInviteDialog(activity, userId,
                new FacebookSession.IShowInviteDialogCallback() {
                    @Override
                    public void onResult(CancelableAPIStatus status, Error error) {
                        callback.onComplete(status, error);
                    }
                });
    }

    public static void getFriends(Activity activity, int howMany, int offset, final GetFriendsCallback callback) {
        // howMany and offset become numFriends and rangePosition. The friends list reaches the
        // caller as the same list reference the session delivered, with no copy or filter.
        FacebookSessionSingleton.getInstance().getFriends(activity, howMany, offset,
                new FacebookSession.IGetFriendsCallback() {
                    @Override
                    public void onResult(SimpleAPIStatus status, Error error, List<FacebookUser> friends) {
                        callback.onComplete(status, error, friends);
                    }
                });
    }
}
