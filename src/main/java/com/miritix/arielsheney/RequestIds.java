/*
 * Hands out request codes from one counter shared by the whole process, so callers on any thread
 * still get distinct values.
 */
package com.miritix.arielsheney;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call so that equal intents don't share
 * one PendingIntent.
 */
public final class RequestIds {
    // Seeded from the clock, so codes from an earlier run of the process, whose PendingIntents
    // the system may still hold, are unlikely to come back.
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private RequestIds() {
    }

    /** A request code that no earlier call in this process returned. */
    public static int next() {
        // Past Integer.MAX_VALUE the counter wraps to negative codes rather than failing.
        return NEXT.getAndIncrement();
    }
}
