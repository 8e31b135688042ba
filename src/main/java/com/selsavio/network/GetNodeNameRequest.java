/*
 * Empty numbered request that a probe client sends to ask a server for its node name.
 */
package com.selsavio.network;

public class GetNodeNameRequest extends NumberedRequest {
    public GetNodeNameRequest() {
        super();
    }
}
