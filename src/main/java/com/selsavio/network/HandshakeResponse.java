package com.selsavio.network;

import org.jetbrains.annotations.Nullable;

public class HandshakeResponse extends NumberedResponse {
    /**
     * True if client access was granted.
     */
    public boolean accessGranted;
    /**
     * Error message, if any.
     */
    public String error;
    /**
     * Server version name.
     */
    public String serverVersion;
    /**
     * The database port.
     */
    @Nullable
    public Integer databasePort;
    /**
     * The database user name.
     */
    @Nullable
    public String databaseUser;
    /**
     * The database user password.
     */
    @Nullable
    public String databasePass;
    /**
     * The IP of connected client.
     */
    public String clientIp;
    /**
     * The connected nodes.
     */
    public NetworkNode[] connectedNodes;

    /**
     * The no-argument constructor exists for deserialization. It leaves all fields at their
     * defaults.
     */
    @Deprecated
    protected HandshakeResponse() {
        super();
    }

    public HandshakeResponse(long id) {
        super(id);
    }

    /**
     * @return the ID of the first element in {@link #connectedNodes} array.
     */
    @Nullable
    public String getServerId() {
        return connectedNodes[0].id;
    }
}
