/*
 * Pairs a one-permit semaphore with a static id string. Callers take the lock before starting a
 * purchase or continuation, and the create and continue flows store their server id here, so a
 * refused lock can be reported against the transaction in progress.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.logging.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * Static lock that allows only one transaction at a time. A successful lock is
 * released again automatically after 10 seconds.
 */

@PrivateAPI
public class TransactionLock {

    private static Semaphore transactionSemaphore;
    /**
     * Empty until a flow sets it; getTransactionId returns it unchanged.
     */
    private static String transactionId = "";

    public static boolean lock() {

        Logger.debug("TransactionLock", "Trying to lock TransactionLock");

        if (transactionSemaphore == null) {
            transactionSemaphore = new Semaphore(1, false);
        }

        // tryAcquire returns at once instead of waiting, so a held lock makes this method return
        // false immediately.
        if (transactionSemaphore.availablePermits() > 0 && transactionSemaphore.tryAcquire()) {
            // Each successful lock creates its own Timer, with its own thread, to run the delayed
            // release.
            Logger.debug("TransactionLock", "Locked TransactionLock");
            // If we got the lock, lock, then schedule an execution of unlock after 10 seconds
            (new Timer()).schedule(new TimerTask() {

                @Override
                public final void run() {
                    Logger.debug("TransactionLock", "Unlocking TransactionLock");
                    unlock();
                }

            }, 10000);
            return true;
        }
        else {
            Logger.debug("TransactionLock", "Failed to lock TransactionLock");
            return false;
        }

    }

    public static boolean unlock() {

        // Releases only while the permit is taken, so a second unlock, such as the timer firing
        // after an earlier release, logs an error and returns false instead of raising the permit
        // count to 2.
        if (transactionSemaphore != null && transactionSemaphore.availablePermits() != 1) {
            transactionSemaphore.release();
            return true;
        }
        else {
            Logger.error("TransactionLock", "Tried to unlock TransactionLock without locking first");
            return false;
        }

    }

    public static void setTransactionId(String tId) {
        transactionId = tId;
    }

    public static String getTransactionId() {
        return transactionId;
    }
}
