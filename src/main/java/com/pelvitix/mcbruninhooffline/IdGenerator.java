package com.pelvitix.mcbruninhooffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that the intents of different rows are not merged. Seeded
 * from the clock, so codes handed out before a restart are not handed out again.
 */
public class IdGenerator {

    private static final AtomicInteger nextId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        return nextId.getAndIncrement();
    }
}
