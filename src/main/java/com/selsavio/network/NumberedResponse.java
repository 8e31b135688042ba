package com.selsavio.network;

/**
 * A network response carrying the id of the request it answers.
 */
public abstract class NumberedResponse {
    public final long id;

    /**
     * For responses matched by their type alone and for deserialization: the id is 0.
     */
    protected NumberedResponse() {
        this(0);
    }

    /**
     * Pass the id of the request this response answers.
     */
    protected NumberedResponse(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
