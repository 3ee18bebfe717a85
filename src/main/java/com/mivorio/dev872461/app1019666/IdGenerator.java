package com.mivorio.dev872461.app1019666;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents do not replace each other.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * A new request code on each call.
     */
    public static int next()
    {
        // The counter is static and atomic, so codes stay distinct across all callers and threads
        // in the process. The first code is 1.
        return lastId.incrementAndGet();
    }
}
