/*
 * Gives each process one time-ordered UUID as its invocation id and derives numbered sub-ids from
 * it.
 */
package com.torronix.develocity.artifactcache.cli.util;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class InvocationIdGenerator {

    private static final InvocationIdGenerator INSTANCE = new InvocationIdGenerator(UuidV7Generator.generate());

    private final String invocationId;
    private final AtomicLong counter = new AtomicLong();

    InvocationIdGenerator(UUID invocationId) {
        this.invocationId = invocationId.toString();
    }

    public static InvocationIdGenerator getInstance() {
        return INSTANCE;
    }

    public String getInvocationId() {
        return invocationId;
    }

    public String nextId() {
        // The atomic counter keeps ids unique across threads; the first call yields "<uuid>.1",
        // then "<uuid>.2".
        return invocationId + "." + counter.incrementAndGet();
    }

}
