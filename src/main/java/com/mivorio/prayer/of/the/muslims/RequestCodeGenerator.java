/*
 * A process-wide counter starting at 1; the atomic increment keeps codes distinct even when
 * several threads ask at once.
 */
package com.mivorio.prayer.of.the.muslims;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on every call, so that the PendingIntents of
 * one kind do not replace each other.
 */
class RequestCodeGenerator {

    private static final AtomicInteger nextCode = new AtomicInteger(1);

    static int next() {
        return nextCode.getAndIncrement();
    }
}
