package com.E.L.I.lab.dev3939.andapps060;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the run, for PendingIntents.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        // Atomic, so calls from any thread get distinct values; the first value is 1001.
        return lastId.incrementAndGet();
    }
}
