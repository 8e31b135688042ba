package com.selsavio.network;

import com.esotericsoftware.kryonet.Connection;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import org.jetbrains.annotations.Nullable;

/**
    A representation of one complete message, (i.e. FrameworkMessage or object).  
    One message, (sent by either the client or the server), results in one NetworkMessage instance 
    representing the message as received by the other end.   
 */
public class NetworkMessage {
    /** The server that received this message, or null if this message was received by the client.*/
    @Nullable public final NetworkServer server;
    /** The client that received this message, or null if this message was received by the server.*/
    @Nullable public final NetworkClient client;
    /** The connection the message came through. */
    public final Connection connection;
    /** The object representation of the message.*/
    public final Object object;
    
    /**
     * Exactly one of server and client is set, depending on which end received the message.
     */
    public NetworkMessage(NetworkClient aReceiver, Connection aConnection, Object anObject) {
        this.server = null;
        this.client = aReceiver;
        this.connection = aConnection;
        this.object = anObject;
    }
    /**
     * Receiver is the server side; client stays null.
     */
    public NetworkMessage(NetworkServer aReceiver, Connection aConnection, Object anObject) {
        this.server = aReceiver;
        this.client = null;
        this.connection = aConnection;
        this.object = anObject;
    }

    @Override
    public String toString() {
        // Null client is omitted, so server-side messages print only the object.
        return MoreObjects.toStringHelper(this).add("client", client).add("object", object).omitNullValues().toString();
    }
}
