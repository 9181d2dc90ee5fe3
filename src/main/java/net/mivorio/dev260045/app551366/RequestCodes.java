/*
 * Hands out increasing ints from a process-wide atomic counter.
 */
package net.mivorio.dev260045.app551366;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must never replace each other. They start at 1000, clear
 * of the literal codes used for permission and settings requests.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /** A new code, unique for the life of the process. */
    public static int next() {
        // getAndIncrement is atomic, so concurrent callers never share a code; the counter starts
        // again at 1000 in each new process.
        return NEXT.getAndIncrement();
    }
}
