package com.fenvitor.infra.utils;

/**
 * Pauses for loops that wait and retry.
 */
public class BlockUtils {

    private BlockUtils() {
    }

    /**
     * Sleeps for millis; an interrupt ends the sleep early and stays set on the thread.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
