package com.weldalix.nadaderingmobillegends;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out request codes that differ from all earlier ones, for PendingIntents.
final class RequestCodes
{
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes()
    {
    }

    static int next()
    {
        return nextCode.getAndIncrement();
    }
}
