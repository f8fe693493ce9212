package com.ralnevan.ww.android.bank.iab;

/**
 * The outcome of an in-app billing operation: the store's response code (0 success, 1 canceled by
 * the user, 3 billing unavailable, 6 error, 7 item already owned, 8 item not owned) and a message.
 */
public class IabResult implements BillingSupportResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    @Override
    public int getResponseCode() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
