/*
 * Lazily built singleton factory that returns a new BankAnalyticsManager on every call; the
 * overload taking a transaction id always passes true as the first constructor flag.
 */
package com.ralnevan.global.android.bank;

public final class DefaultBankAnalyticsManagerFactory
    implements BankAnalyticsFactory
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static BankAnalyticsFactory instance;

    @Override
    public IBankAnalyticsManager getAnalyticsManager(boolean isDesktop, boolean isTest) {

        return new BankAnalyticsManager(isDesktop, isTest);

    }

    @Override
    public IBankAnalyticsManager getAnalyticsManager(String transactionId, boolean isTest) {

        return new BankAnalyticsManager(true, transactionId, isTest);

    }

    public static BankAnalyticsFactory getInstance() {

        if (instance == null) {
            instance = new DefaultBankAnalyticsManagerFactory();
        }

        return instance;

    }

}
