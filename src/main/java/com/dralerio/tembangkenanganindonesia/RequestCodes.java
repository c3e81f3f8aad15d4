/*
 * One static AtomicInteger serves the whole process, so concurrent callers of next() get distinct
 * values, starting with 1.
 */
package com.dralerio.tembangkenanganindonesia;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a fresh PendingIntent request code per call, so no two intents replace each other. */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Past Integer.MAX_VALUE the counter wraps to negative values; the sequence starts again
        // at 1 in each new process.
        return lastCode.incrementAndGet();
    }
}
