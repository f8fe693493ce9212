/*
 * Wraps a CommonSessionHandler behind package-specific types for login, registration, password
 * reset, logout and field validation. The constructor builds the one wrapped handler from the
 * given configuration and login and logout listener lists. Every later method forwards to that
 * instance. The callback interfaces here only extend their CommonSessionHandler counterparts and
 * add no members, so an object implementing them can be passed straight through. Results therefore
 * arrive exactly as the wrapped handler delivers them.
 */
package com.ralnevan.global.android.social.common;

import android.content.Context;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.common.android.social.CommonSessionHandler;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.InvalidConfigurationException;
import com.ralnevan.global.android.social.util.SocialIdentity;
import com.ralnevan.us.android.data.MBUUser;
import com.ralnevan.ww.android.AppConfig;
import com.ralnevan.ww.android.network.ClientFactoryFactory;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.Credentials;

import java.util.List;

@PrivateAPI
public class SessionHandler {
    /**
     * Created once in the constructor and never replaced, so all calls on one SessionHandler share
     * its session state.
     */
    private CommonSessionHandler commonHandler;

    /**
     * The listener lists are handed over at construction; the wrapper has no way to add listeners
     * afterwards.
     */
    public SessionHandler(Context context, Credentials credentials, ClientFactoryFactory clientFactoryFactory, AppConfig appConfig, String analyticsSessionId, String sdkVersion,
                          List<CommonSessionHandler.IOnLoginCallback> onLoginCallbacks, List<CommonSessionHandler.IOnLogoutCallback> onLogoutCallbacks)
            throws InvalidConfigurationException {
        this.commonHandler = new CommonSessionHandler(context, credentials, clientFactoryFactory, appConfig, analyticsSessionId, sdkVersion,
                onLoginCallbacks, onLogoutCallbacks);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.SessionHandler#loginWithUsernameAndPassword(String, String, ILoginWithUsernameAndPasswordCallback) SessionHandler.loginWithUsernameAndPassword}
     */
    @PrivateAPI
    public interface ILoginWithUsernameAndPasswordCallback extends CommonSessionHandler.ILoginWithUsernameAndPasswordCallback{
    }

    public void loginWithUsernameAndPassword(String userNameOrEmail, String password, ILoginWithUsernameAndPasswordCallback callback) {
        this.commonHandler.loginWithUsernameAndPassword(userNameOrEmail, password, callback);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.SessionHandler#loginWithSocialAccount(com.ralnevan.global.android.social.util.SocialIdentity, String, String, String, ILoginWithSocialAccountCallback) SessionHandler.loginWithSocialAccount}
     */
    @PrivateAPI
    public interface ILoginWithSocialAccountCallback extends CommonSessionHandler.ILoginWithSocialAccountCallback{
    }

    /**
     * Only the social identity, the access token and the callback are passed on to the wrapped
     * handler.
     */
    public void loginWithSocialAccount(SocialIdentity socialIdentity, String accessToken, String accessTokenSecret, String partnerUserId, ILoginWithSocialAccountCallback callback){
        this.commonHandler.loginWithSocialAccount(socialIdentity, accessToken, callback);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.SessionHandler#requestPasswordReset(String, IForgotPasswordCallback) SessionHandler.requestPasswordReset}
     */
    @PrivateAPI
    public interface IForgotPasswordCallback extends CommonSessionHandler.IForgotPasswordCallback{
    }

    /**
     * The single user string is passed unchanged; whether it is a name or an email is left to the
     * wrapped handler.
     */
    public void requestPasswordReset(String user, IForgotPasswordCallback callback) {
        this.commonHandler.requestPasswordReset(user, callback);
    }

    /**
     * Synchronous and callback-free here; any logout notification depends on the listeners given
     * to the constructor.
     */
    public void logout() {
        this.commonHandler.logout();
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.SessionHandler#registerNewUser(MBUUser, IRegisterNewUserCallback) SessionHandler.registerNewUser}
     */
    @PrivateAPI
    public interface IRegisterNewUserCallback extends CommonSessionHandler.IRegisterNewUserCallback{
    }

    public void registerNewUser(MBUUser newUser, IRegisterNewUserCallback callback) {
        this.commonHandler.registerNewUser(newUser, callback);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.SessionHandler#registerNewUserWithSocialAccount(MBUUser, com.ralnevan.global.android.social.util.SocialIdentity, IRegisterNewUserWithSocialAccountCallback) SessionHandler.registerNewUserWithSocialAccount}
     */
    @PrivateAPI
    public interface IRegisterNewUserWithSocialAccountCallback extends CommonSessionHandler.IRegisterNewUserWithSocialAccountCallback{
    }

    public void registerNewUserWithSocialAccount(MBUUser newUser, SocialIdentity socialIdentity, IRegisterNewUserWithSocialAccountCallback callback) {
        this.commonHandler.registerNewUserWithSocialAccount(newUser, socialIdentity, callback);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.SessionHandler#registerNewGuestUser(IRegisterNewGuestUserCallback) SessionHandler.registerNewGuestUser}
     */
    @PrivateAPI
    public interface IRegisterNewGuestUserCallback extends CommonSessionHandler.IRegisterNewGuestUserCallback{
    }

    /**
     * Needs no user details; the callback alone receives the outcome.
     */
    public void registerNewGuestUser(IRegisterNewGuestUserCallback callback) {
        this.commonHandler.registerNewGuestUser(callback);
    }

    /**
     * Result status of {@link com.ralnevan.global.android.social.common.SessionHandler#loginWithExistingSession(ILoginWithExistingSessionCallback) SessionHandler.loginWithExistingSession}
     */
    @PrivateAPI
    public interface ILoginWithExistingSessionCallback extends CommonSessionHandler.ILoginWithExistingSessionCallback{
    }

    /**
     * Takes no credentials; it relies on whatever session the wrapped handler can find.
     */
    public void loginWithExistingSession(ILoginWithExistingSessionCallback callback) {
        this.commonHandler.loginWithExistingSession(callback);
    }

    /**
     * Unlike the callback-based methods, the two validators let
     * InvalidCredentialsConfigurationException reach the caller, who must catch it; their results
     * arrive through the response handler.
     */
    public void validateGamerTag(String value, IRalnevanHttpResponseHandler.__private.OnValidateGamerTagResponseHandler responseHandler) throws InvalidCredentialsConfigurationException {
        this.commonHandler.validateGamerTag(value, responseHandler);
    }

    public void validateEmail(String value, IRalnevanHttpResponseHandler.__private.OnValidateEmailResponseHandler responseHandler) throws InvalidCredentialsConfigurationException {
        this.commonHandler.validateEmail(value, responseHandler);
    }

    /**
     * Empty subtypes of the common listener types, so instances built against this package can go
     * into the lists given to the constructor.
     */
    @PrivateAPI
    public interface IOnLogoutCallback extends CommonSessionHandler.IOnLogoutCallback{
    }

    @PrivateAPI
    public interface IOnLoginCallback extends CommonSessionHandler.IOnLoginCallback{
    }
}
