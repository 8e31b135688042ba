package com.selsavio.network;

/**
 * Server reply carrying the node name, read by the lookup probe to label each server it found.
 */
public class GetNodeNameResponse extends NumberedResponse {
    public final String nodeName;

    @Deprecated
    protected GetNodeNameResponse() {
        this(null);
    }

    public GetNodeNameResponse(String nodeName) {
        super();
        this.nodeName = nodeName;
    }
}
