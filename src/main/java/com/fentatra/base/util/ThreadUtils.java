package com.fentatra.base.util;

/** Thread utilities. */
public final class ThreadUtils {
    /** Sleeps for this many milliseconds. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
