/*
 * Resumes an existing debit transaction by id in two steps the caller runs in order.
 * continueWithBalance stores the id in TransactionLock, reads the user's balance, then fetches the
 * server transaction and hands both to the callback. continueWithAuthorization then authorizes the
 * same id through the inherited authorizeTransaction. transactionId2 holds the server id for the
 * whole lifetime. The inherited transactionId is filled from the first billing item only once the
 * fetch succeeds, so a balance-failure report carries whatever value it had before. A failed
 * authorization cancels the server transaction before the listener is told.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

public final class DebitContinueTransaction extends DebitTransaction {

    /**
     * Server id of the transaction being resumed; fixed at construction and used for every server
     * call, the lock id and every analytics report.
     */
    private String transactionId2;
    /**
     * First item of the fetched transaction; assigned only when that transaction has at least one
     * item.
     */
    private BillingItem billingItem;

    public DebitContinueTransaction(String transactionId, IBankAnalyticsManager analyticsManager) {

        super();
        this.transactionId2 = transactionId;
        this.analyticsManager = analyticsManager;
    }

    /**
     * The two requests run in sequence: the transaction is fetched only after the balance call
     * succeeds, so a balance error reaches onError5 without any transaction lookup.
     */
    protected final void continueWithBalance(final BalanceAndTransactionCallback callback) {

        TransactionLock.setTransactionId(transactionId2);
        Logger.debug("DebitContinueTransaction","continueTransaction - get balance");
        Balance.getBalance(new Balance.BalanceCallback() {
            @Override
            public void onBalance(final int balance, final String iconId, final String iconUrl) {

                Logger.debug("DebitContinueTransaction","continueTransaction - balance success");
                Debit.getTransaction(transactionId2, new Debit.IGetTransactionCallback() {
                    @Override
                    public void onComplete(SimpleAPIStatus status, Error error, Transaction transaction) {
                        if (status == SimpleAPIStatus.error) {
                            Logger.error("DebitContinueTransaction", "continueTransaction - transaction error", error);
                            callback.onError5(error);
                        } else {
                            // An empty item list leaves billingItem and the inherited
                            // transactionId unchanged, and onBalance still fires with the
                            // transaction.
                            if (transaction.getItems().size() > 0) {
                                billingItem = transaction.getItems().get(0);
                                transactionId = billingItem.getItem().getId();
                            }
                            callback.onBalance(transaction, balance);
                        }
                    }
                });

            }

            @Override
            public void onError(Error error) {

                Logger.debug("DebitContinueTransaction","continueTransaction - balance error");
                analyticsManager.reportContinueTransactionFail(transactionId2, transactionId,
                    "Failed to get balance" + error.getMessage());
                callback.onError5(error);

            }
        });
    }

    protected final void continueWithAuthorization(final TransactionListener callback) {

        authorizeTransaction(transactionId2, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onError(Error error) {

                Logger.debug("DebitContinueTransaction","continueTransaction - authorize error");
                analyticsManager.reportContinueTransactionFail(transactionId2, transactionId,
                        "Failed to authorize when user confirmed. " + error.getMessage());
                // The server transaction is cancelled before onError4 runs, so the listener is
                // told only after the cancel has been issued.
                DebitTransaction.cancelTransaction(transactionId2);
                callback.onError4(error);

            }

            @Override
            public void onSuccess(Transaction transaction) {

                Logger.debug("DebitContinueTransaction","continueTransaction - authorize success");
                analyticsManager.reportContinueTransactionOk(transactionId2, transactionId);
                callback.onSuccess3(transaction);

            }
        });
    }


    /**
     * Result of continueWithAuthorization: onSuccess3 carries the authorized transaction, and
     * onError4 follows the cancel of the server transaction.
     */
    public interface TransactionListener {

        public void onSuccess3(Transaction transaction);
        public void onError4(Error error);

    }

    /**
     * Result of continueWithBalance: onBalance gets the fetched transaction with the balance read
     * just before it, and onError5 covers either a failed balance read or a failed fetch.
     */
    public interface BalanceAndTransactionCallback {
        void onBalance(Transaction transaction, int balance);
        void onError5(Error error);
    }

}
