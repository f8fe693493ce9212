package com.ralnevan.global.android;

/**
 * A unit of work that an SDK service runs when it is started.
 */
public interface IRalnevanTask {
    /**
     * Starts the work.
     */
    void runTask();

    /**
     * Ends the work and lets its service stop.
     */
    void stopTask();
}
