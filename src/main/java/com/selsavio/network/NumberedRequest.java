package com.selsavio.network;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A network request carrying an id unique within this process; the response to it carries the
 * same id, so the sender can wait for it.
 */
public abstract class NumberedRequest {
    private static final AtomicLong lastId = new AtomicLong();

    public final long id;

    protected NumberedRequest() {
        // The first id is 1 and each new request takes the next one, across threads. This leaves 0
        // to responses matched by type alone.
        this.id = lastId.incrementAndGet();
    }

    public long getId() {
        return id;
    }
}
