/*
 * Hands out PendingIntent request codes from one process-wide atomic counter, so concurrent
 * callers never get the same value.
 */
package net.mivorio.dev540217.app656642;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each time, so that none replaces another. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // The first code is 1, and the count starts again with each new process.
        return last.incrementAndGet();
    }
}
