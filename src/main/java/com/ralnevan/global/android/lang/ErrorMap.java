package com.ralnevan.global.android.lang;

import android.content.Context;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.logging.Logger;

/**
 * The SDK's error codes, each with an English description. The localized description of a code is
 * the string resource "ralnevan_error_&lt;code&gt;" when the app has one, else the English one.
 */
@PublicAPI
public enum ErrorMap {
    BAD_REQUEST(400, "Bad request."),

    RALNEVAN_NOT_INITIALIZED(10001, "Ralnevan is not initialized."),
    NETWORK_UNAVAILABLE(10002, "The network is unavailable."),
    INVALID_CONFIGURATION(10003, "The configuration is invalid."),
    INVALID_DATA(10004, "The data is invalid."),
    MISSING_DATA(10005, "Required data is missing."),
    PARSE_ERROR(10006, "The data could not be parsed."),
    SERVER_ERROR(10007, "The server reported an error."),
    SERVER_UNEXPECTED_RESPONSE(10008, "The server sent an unexpected response."),
    USER_CANCELLED(10009, "The user cancelled."),
    NO_CONSUMER_KEY(10010, "No consumer key is set."),
    NO_AUTH_TOKEN(10011, "There is no authorization token."),

    LOGINREG_ALREADY_IN_FLIGHT(20001, "A login or registration is already in progress."),
    LOGINREG_LOGIN_CANCELLED(20002, "The login was cancelled."),
    LOGINREG_REGISTRATION_CANCELLED(20003, "The registration was cancelled."),
    LOGINREG_NAME_TAKEN(20004, "The name is already taken."),

    COMMON_APIINVALID_SESSION(30001, "There is no valid session."),
    COMMON_APIMETHOD_INVALID_ARGUMENT(30002, "An argument of the method is invalid."),
    COMMON_APIMETHOD_NOT_SUPPORTED(30003, "The method is not supported."),

    BANK_ERROR_INVALID_CREDENTIALS(40001, "The bank credentials are invalid."),
    BANK_ERROR_OPEN_TRANSACTION(40002, "The transaction could not be opened."),
    BANK_ERROR_DEAD_TRANSACTION(40003, "The transaction is no longer valid."),
    BANK_ERROR_PROCESS_FAILURE(40004, "The bank could not process the request."),
    BANK_ERROR_PURCHASE_FAIL(40005, "The purchase failed."),
    BANK_ERROR_CREDIT_FAIL(40006, "The credit failed."),

    UI_ACTIVITY_ALREADY_SHOWING(50001, "Another Ralnevan screen is already showing."),
    UNABLE_TO_LOAD_EXPERIENCE(50002, "The page could not be loaded."),

    INVALID_URL_RESPONSE(60001, "The page answered without a status."),

    FACEBOOK_ERROR(70001, "Facebook reported an error."),
    FACEBOOK_CANCEL(70002, "The Facebook request was cancelled."),
    FACEBOOK_INVALID_SESSION(70003, "There is no valid Facebook session."),
    FACEBOOK_OPERATION_IN_PROGRESS(70004, "A Facebook request is already in progress."),

    GAME_NOT_OPENED_IN_MARKET(80001, "The game could not be opened in the market."),

    UNKNOWN_ERROR(90001, "An unknown error occurred.");

    private static Context context;

    private final int code;
    private final String description;

    ErrorMap(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Keeps the application context, from which the localized descriptions are read.
     *
     * @param appContext the application context
     */
    public static void Init(Context appContext) {
        context = appContext;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getLocalizedDescription() {
        String localized = lookupString(code);
        return (localized != null) ? localized : description;
    }

    /**
     * Returns the localized description of any code, one of this enum's or one that a page or the
     * server sent.
     *
     * @param code the error code
     * @return the string resource for the code, else the description of the constant with that
     *         code, else that of UNKNOWN_ERROR
     */
    public static String getLocalizedDescription(int code) {
        String localized = lookupString(code);
        if (localized != null) {
            return localized;
        }
        for (ErrorMap error : values()) {
            if (error.code == code) {
                return error.description;
            }
        }
        return UNKNOWN_ERROR.getLocalizedDescription();
    }

    private static String lookupString(int code) {
        if (context == null) {
            Logger.warn("ErrorMap", "No context: call ErrorMap.Init first");
            return null;
        }
        int id = context.getResources().getIdentifier("ralnevan_error_" + code, "string", context.getPackageName());
        return (id == 0) ? null : context.getString(id);
    }
}
