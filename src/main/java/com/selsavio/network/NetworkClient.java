/*
 * Manages one process-wide client connection to a server over KryoNet, from finding the server by
 * hostname or UDP broadcast, through connecting and handshaking, to disconnecting. connect creates
 * the KryoNet client lazily. It then blocks until the listener's connected callback has sent a
 * HandshakeRequest, and blocks again in waitFor until a numbered response with that request's id
 * is recorded or the timeout passes. Incoming objects are first preprocessed on the KryoNet
 * thread, then queued to a NetworkClientEventThread that handles them one at a time. Connection
 * status, server details from an accepted handshake and NetworkManager's node list form the shared
 * state these callbacks update, and the observers registered in init keep the node list in step
 * with connect and disconnect notifications.
 */
package com.selsavio.network;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.db.Database;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the client side of the whole network subsystem.
 */
public class NetworkClient {

    private final Logger log = Logger.getLogger(NetworkClient.class);
    private final Logger trace = Logger.getLogger("trace");

    /**
     * Notification names. The event thread posts did-connect and did-disconnect once per known
     * node, and this class observes both to update NetworkManager's node list. disconnect posts
     * will-disconnect before tearing down a live connection.
     */
    public static final String NetworkClientDidConnectNotification = "NetworkClientDidConnectNotification";
    public static final String NetworkClientWillDisconnectNotification = "NetworkClientWillDisconnectNotification";
    public static final String NetworkClientDidDisconnectNotification = "NetworkClientDidDisconnectNotification";

    /**
     * This singleton instance.
     */
    private @Nullable static NetworkClient sharedNetworkClient;

    /**
     * Created and started in init, stopped and cleared in dispose. It receives every non-KryoNet
     * message, plus a message with a null object that marks a lost server connection.
     */
    private @Nullable NetworkClientEventThread eventThread;

    /**
     * This maps all received NumberedResponses
     *
     */
    private final HashMap<Long, Boolean> numberedResponsesReceived = new HashMap<>();

    /**
     * License used in unit tests instead of this node's license when sending
     * the handshake request, if set.
     */
    protected static @Nullable String unitTestClientLicense;

    /**
     * Singleton.
     */
    private NetworkClient() {

    }

    /**
     * Starts the event thread and registers the two node observers. getSharedNetworkClient runs
     * this before publishing the instance, so an instance obtained there already has both.
     */
    private void init() {
        eventThread = new NetworkClientEventThread();
        eventThread.start();
        NotificationCenter.defaultCenter().addObserver(this, "handleClientDidConnect", NetworkClientDidConnectNotification, null);
        NotificationCenter.defaultCenter().addObserver(this, "handleClientDidDisconnect", NetworkClientDidDisconnectNotification, null);
    }

    /**
     * @return Singleton shared NetworkClient.
     */
    public static @Nullable NetworkClient getSharedNetworkClient() {
        // The field is checked once without the lock and again inside it, so concurrent first
        // callers in this method create only one instance, and init completes before the field is
        // assigned.
        if (sharedNetworkClient == null) {
            synchronized (NetworkClient.class) {
                if (sharedNetworkClient == null) {
                    NetworkClient newClient = new NetworkClient();
                    newClient.init();
                    sharedNetworkClient = newClient;
                }
            }
        }
        return sharedNetworkClient;
    }

    /**
     * Destroys this singleton instance. Can safely be called even when instance
     * is null and can always set instance to null. Every subsequent call to
     * getSharedNetworkClient() will re-create everything from scratch.
     */
    public static synchronized void destroy() {
        if (sharedNetworkClient != null) {
            sharedNetworkClient.dispose();
        }
        sharedNetworkClient = null;
    }

    /**
     * Disposes everything in this instance: disconnects, stops the event
     * thread and removes observers.
     */
    public synchronized void dispose() {
        // Disconnects first, so the will-disconnect notification is posted while the observers are
        // still registered. die blocks until the event thread has ended.
        if (isConnected()) {
            disconnect();
        }
        eventThread.die();
        eventThread = null;
        NotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * Replaces the singleton without running init, so the given instance keeps whatever event
     * thread and observers it already has.
     */
    protected static void setUnitTestNetworkClientInstance(NetworkClient testInstance) {
        sharedNetworkClient = testInstance;
    }

    /**
     * Connection status as reported by remote server when requesting access.
     */
    public static enum ConnectionStatus {

        /** Server accepted client, we are connected. */
        CONNECTED,

        /** No server connected. */
        NOT_CONNECTED,

        /** Terminated by server due to server error. */
        SERVER_ERROR;

        private String error;
        /**
         * Stores the message on the enum constant itself and returns that constant, so the message
         * stays attached to SERVER_ERROR until the next call replaces it.
         */
        protected @NotNull ConnectionStatus setError(String error) {
            this.error = error;
            return this;
        }
        public String getError() {
            return error;
        }
        public boolean isConnected() {
            return CONNECTED == this;
        }
        public boolean isServerError() {
            return SERVER_ERROR == this;
        }
        public boolean isPasswordRequired() {
            // True only for SERVER_ERROR when its message equals the password-rejection text,
            // ignoring case. Any other server error, or a null message, gives false.
            return SERVER_ERROR == this && "Invalid password, access denied.".equalsIgnoreCase(error);
        }
    }

    /**
     * @return
     *      The server's internet address or null if no such server can be found.
     */
    public @Nullable InetAddress findServer(@Nullable String serverHost) {
        // Blank input is a caller error and throws. An unresolvable name is logged and mapped to
        // null instead. A literal IP address string is parsed without a lookup.
        if ((serverHost == null) || serverHost.isEmpty()) {
            throw new IllegalArgumentException("Server Host can't be null or empty!");
        }
        try {
            trace.info("Searching for ReadyShipper server at hostname " + serverHost);
            return InetAddress.getByName(serverHost);
        } catch (UnknownHostException e) {
            log.error("Unable to find host " + serverHost, e);
            return null;
        }
    }

    /**
     * @return
     *      All servers found by network broadcast, may be empty.
     */
    public List<InetAddress> findServers() {
        // Creates and starts the KryoNet client if none exists yet, because discovery broadcasts
        // through it. discoverHosts then collects replies on the UDP port until the timeout ends,
        // and returns an empty list when no server answers.
        initializeKryoClient();
        trace.info("Searching for ReadyShipper servers through network broadcast...");
        return client.discoverHosts(getServerUdpPort(), getTimeout());
    }

    /**
     * @return The server's TCP port.
     */
    public static int getServerTcpPort() {
        // The preference must hold an Integer. Any other type throws ClassCastException, and a
        // null entry throws NullPointerException on intValue; the same holds for the two getters
        // below.
        return ((Integer)Preferences.get(RegistryKey.NETWORK_SERVER_TCP_PORT)).intValue();
    }

    /**
     * @return The UDP port for searching servers by network broadcast.
     */
    public static int getServerUdpPort() {
        return ((Integer)Preferences.get(RegistryKey.NETWORK_SERVER_UDP_PORT)).intValue();
    }

    /**
     * @return Client's connection timeout in milliseconds.
     */
    public static int getTimeout() {
        // Used in milliseconds for the KryoNet connect and connection timeouts, the handshake lock
        // wait, the waitFor limit and the discovery wait. handleConnect also derives the
        // keep-alive interval from it.
        return ((Integer)Preferences.get(RegistryKey.NETWORK_TIMEOUT)).intValue();
    }

    /** Strong reference as we need to hold that until connection handshake is established. */
    private volatile CountDownLatch handshakeBarrier;

    /**
     * handleConnect holds this lock while it builds and sends the HandshakeRequest, and connect
     * holds it while it waits for the reply. lastHandshakeRequestId is both written and read under
     * it.
     */
    private final Lock handshakeRequestMonitor = new ReentrantLock();
    private long lastHandshakeRequestId;

    /**
     * Connects this Network Client to the given InetAddress (usually obtained
     * from findServer(), but not necessarily) and returns whether successful
     * or not.
     *
     * @param   aServerAddress
     *            InetAddress to connect. Must be not null.
     * @return
     *            Connection status information, never null. When the status is
     *            SERVER_ERROR then the server accepted the connection request
     *            but also encountered an internal error, e.g. on invalid
     *            passwords.
     */
    public synchronized @NotNull ConnectionStatus connect(@Nullable InetAddress aServerAddress) {
        // An existing connection returns before the null check, so a null address is accepted
        // while already connected.
        if (this.isConnected()) {
            return ConnectionStatus.CONNECTED;
        }
        if (aServerAddress == null) {
            throw new IllegalArgumentException("Server address must be not null!");
        }

        // Initialize client.
        initializeKryoClient();

        // A listener is attached once per KryoNet client. initializeKryoClient resets the flag
        // whenever it builds a new client, so a connect after disconnect registers a fresh
        // listener.
        if (!clientListenerWasAdded) {
            client.addListener(new Listener() {
                @Override
                public void received(Connection aConnection, @NotNull Object anObject) {
                    long t = System.currentTimeMillis();
                    // Objects from KryoNet's own package, such as its framework keep-alive
                    // messages, go to the default handler; everything else is application traffic.
                    if ((anObject.getClass().getPackage().getName().startsWith("com.esotericsoftware.kryonet"))) {
                        super.received(aConnection, anObject);
                    } else {
                        handleReceived(aConnection, anObject);
                    }
                    CoreUtil.multiTock(t, 100, "[Warning] Preprocessed network message " + anObject);
                }
                @Override
                public void connected(@NotNull Connection aConnection) {
                    super.connected(aConnection);
                    // Runs on the KryoNet update thread. That is why connect waits on
                    // handshakeBarrier before it reads lastHandshakeRequestId.
                    handleConnect(aConnection);
                }
                @Override
                public void disconnected(Connection aConnection) {
                    super.disconnected(aConnection);
                    handleDisconnect(aConnection);
                }
            });
            clientListenerWasAdded = true;
        }

        // Release of barrier will happen in handleConnect() if connect is successful:
        handshakeBarrier = new CountDownLatch(1);

        // Connect client.
        try {
            // Blocks until the connection is made or the timeout passes. serverAddress is recorded
            // only on success, and a failure returns NOT_CONNECTED without waiting at the barrier.
            client.connect(getTimeout(), aServerAddress, getServerTcpPort(), getServerUdpPort());
            serverAddress = aServerAddress;
        } catch(java.io.IOException e) {
            log.error("Failed to connect to ReadyShipper server.", e);
            return ConnectionStatus.NOT_CONNECTED;
        }

        // Handshake happens after connect. Wait at barrier until handshake requests were sent:
        try {
            trace.info("Waiting at handshake barrier.");
            // handleConnect releases the barrier after sending the request, and also after a
            // failed send, because its countDown sits in a finally block. An interrupt is logged
            // and the method goes on to the response wait.
            handshakeBarrier.await();
        } catch (InterruptedException e) {
            trace.warn("Interrupted while waiting for handshake barrier!", e);
        }

        // Wait for handshake response.
        try {
            // Once the barrier is released, this lock yields the id just sent. The waitFor result
            // is not checked, so on timeout the method returns whatever connectionStatus holds at
            // that point.
            if (handshakeRequestMonitor.tryLock(getTimeout(), TimeUnit.MILLISECONDS)) {
                try {
                    waitFor(lastHandshakeRequestId);
                } finally {
                    handshakeRequestMonitor.unlock();
                }
            } else {
                trace.warn("Unable to acquire lock in handshake monitor!");
            }
        } catch (InterruptedException e) {
            trace.warn("Interrupted while waiting for lock on handshake monitor!", e);
        }

        // Done.
        return connectionStatus;
    }

    /**
     * Runs on the KryoNet thread in a fixed order. A HandshakeResponse updates the connection
     * state first, then a NumberedResponse's id is recorded to wake waitFor, and only afterwards
     * is the message queued. As a result, a thread woken in connect already sees the new
     * connectionStatus.
     */
    private void handleReceived(Connection aConnection, Object anObject) {
        if (anObject instanceof HandshakeResponse) {
            preprocessHandshakeResponse(aConnection, (HandshakeResponse) anObject);
        }

        if (anObject instanceof NumberedResponse) {
            notifyWillHandleNumberedResponse((NumberedResponse) anObject);
        }

        eventThread.queueMessage(new NetworkMessage(this, aConnection, anObject));
    }

    private void preprocessHandshakeResponse(Connection aConnection, @NotNull HandshakeResponse aResponse) {
        // An accepted response carries the server version and the database credentials. The
        // database host used below is the server's own address.
        if (aResponse.accessGranted) {
            NetworkServerInterface.getSharedNetworkServerInterface().setServerConnection(aConnection);
            serverVersion = aResponse.serverVersion;
            serverDatabasePort = aResponse.databasePort;
            serverDatabaseUser = aResponse.databaseUser;
            serverDatabasePass = aResponse.databasePass;

            // connectedNodes[0] is taken as the server node and bound to this connection, so an
            // accepted response must list at least one node. The remaining entries are added,
            // except the one describing this node.
            NetworkManager.getSharedNetworkManager().setServerNode(aResponse.connectedNodes[0].withConnection(aConnection));
            for (int i = 1; i < aResponse.connectedNodes.length; i++) {
                if (!aResponse.connectedNodes[i].isThisNode()) {
                    NetworkManager.getSharedNetworkManager().addNode(aResponse.connectedNodes[i]);
                }
            }

            // Database client mode is set up before the status becomes CONNECTED, so by the time
            // connect returns CONNECTED the database is configured.
            Database.initClientMode(getServerDatabaseAddress().getHostAddress(), getServerDatabasePort(), getServerDatabaseUser(), getServerDatabasePass());
            trace.info(String.format("Server connection established to %s (DB: %s:%d).", aConnection, getServerDatabaseAddress(), aResponse.databasePort));
            connectionStatus =  ConnectionStatus.CONNECTED;
        } else {
            trace.info("Server connection rejected: " + aResponse.error);
            String errorMsg = aResponse.error;
            // A null or empty rejection message becomes "Unknown error.", so getError on the
            // status returned by this path is not empty.
            if ((errorMsg == null) || (errorMsg.length() == 0)) {
                errorMsg = "Unknown error.";
            }
            trace.info("Server connection rejected: " + errorMsg);
            connectionStatus = ConnectionStatus.SERVER_ERROR.setError(errorMsg);
        }
    }

    /** Kryo client and its connection state. */
    private @Nullable Client client;
    /**
     * Reset to false each time initializeKryoClient builds a new client, since listeners belong to
     * one client instance.
     */
    private boolean clientListenerWasAdded = false;
    /**
     * Written by handshake preprocessing on the KryoNet thread, by handleDisconnect and by
     * disconnect. isConnected and the early returns in connect and handleDisconnect read it.
     */
    private @NotNull ConnectionStatus connectionStatus = ConnectionStatus.NOT_CONNECTED;

    /**
     * Does nothing while a client exists. Otherwise it builds one with a 2 MiB write buffer (2 *
     * 1024 * 1024 = 2,097,152 bytes) and a 1 MiB object buffer, configures its Kryo through
     * NetworkManager, and starts its update thread, which delivers the listener callbacks.
     */
    private synchronized void initializeKryoClient() {
        if (client != null) {
            return;
        }
        client = new Client(2* 1024 * 1024, 1024 * 1024);
        clientListenerWasAdded = false;
        NetworkManager.getSharedNetworkManager().initializeKryo(client.getKryo());
        client.setTimeout(getTimeout());
        client.setName("Client " + NetworkManager.getSharedNetworkManager().getNode().readyShipperLicense);
        client.start();
    }

    private void handleConnect(@NotNull Connection aConnection) {
        // With a timeout of 10000 ms, for example, a TCP keep-alive goes out every 5000 ms, so the
        // peer hears from this client well inside its timeout window.
        aConnection.setTimeout(getTimeout());
        aConnection.setKeepAliveTCP(getTimeout() / 2);
        final NetworkNode myNode = NetworkManager.getSharedNetworkManager().getNode();
        // tryLock does not wait. If the monitor is already held, no request is sent and this call
        // does not release the barrier.
        if (handshakeRequestMonitor.tryLock()) {
            try {
                trace.info(myNode + " preparing new HandshakeRequest to send.");
                // When a unit-test license is set, it replaces both the license and the id derived
                // from it. Otherwise the node's own id and license are sent, together with the
                // encoded client password from preferences.
                final HandshakeRequest handshakeRequest = new HandshakeRequest((unitTestClientLicense == null) ? myNode.id : NetworkNode.generateId(unitTestClientLicense), myNode.getName(), (unitTestClientLicense == null) ? myNode.readyShipperLicense : unitTestClientLicense, Preferences.getInstance().getNetworkClientsPasswordEncoded());
                lastHandshakeRequestId = handshakeRequest.id;
                client.sendTCP(handshakeRequest);
                trace.info(myNode + " sent HandshakeRequest: " + handshakeRequest);
            } finally {
                // Unlocking before countDown lets connect take the monitor as soon as it passes
                // the barrier.
                handshakeRequestMonitor.unlock();
                handshakeBarrier.countDown();
            }
        } else {
            trace.warn("Unable to acquire lock for sending HandshakeRequest, probably it is still processed. Silently return.");
        }
    }

    private void handleDisconnect(Connection aConnection) {
        // Only the loss of the server node's connection while CONNECTED is handled; any other case
        // returns early.
        if (!connectionStatus.isConnected()) {
            return;
        }
        NetworkNode serverNode = NetworkManager.getSharedNetworkManager().getServerNode();
        if (serverNode.getConnection() != aConnection) {
            trace.warn("Ignoring lost unknown (non-server) connection " + aConnection + ".");
            return;
        }
        // Tears down the server interface, the server node and the database before setting
        // NOT_CONNECTED. It then hands a null-object message to the event thread, which notifies
        // the nodes and starts reconnection.
        NetworkServerInterface.getSharedNetworkServerInterface().destroy();

        // Set server to null.
        NetworkManager.getSharedNetworkManager().setServerNode(null);

        Database.shutdown();

        connectionStatus = ConnectionStatus.NOT_CONNECTED;
        trace.info("Lost connection " + aConnection + " to server.");

        // A message without object signals the disconnect to the event thread:
        eventThread.queueMessage(new NetworkMessage(this, aConnection, null));
    }

    /**
     * Posts will-disconnect only while connected, then closes, stops and drops the KryoNet client,
     * so the next connect or findServers builds a new one. It can be called when already
     * disconnected and always returns true.
     */
    public synchronized boolean disconnect() {
        trace.info("Client will disconnect...");
        if (this.connectionStatus.isConnected()) {
            NotificationCenter.defaultCenter().postNotification(NetworkClientWillDisconnectNotification, this);
        }
        NetworkServerInterface.getSharedNetworkServerInterface().destroy();
        if (client != null) {
            client.close();
            client.stop();
            client = null;
        }
        connectionStatus = ConnectionStatus.NOT_CONNECTED;
        return true;
    }

    public boolean isConnected() {
        return this.connectionStatus.isConnected();
    }

    /** Current database server information. */
    private String serverVersion;
    /**
     * Set by connect only after the KryoNet connect succeeds. It is also the database host.
     */
    private @Nullable InetAddress serverAddress;
    private int serverDatabasePort;
    private @Nullable String serverDatabaseUser;
    private String serverDatabasePass;

    public String getServerVersion() {
        return this.serverVersion;
    }

    public @Nullable InetAddress getServerAddress() {
        return this.serverAddress;
    }

    /**
     * The database host is the server host, so this returns getServerAddress.
     */
    public @Nullable InetAddress getServerDatabaseAddress() {
        return this.getServerAddress();
    }

    public int getServerDatabasePort() {
        return serverDatabasePort;
    }

    /**
     * Fired as soon as the network subsystem received a NumberedResponse.
     *
     * @param aResponse
     *            The received NumberedResponse, never null.
     */
    private void notifyWillHandleNumberedResponse(@NotNull NumberedResponse aResponse) {
        // Records the id and wakes every thread in waitFor, so each one rechecks its own id.
        // Entries are never removed here, so a later waitFor on an id already received returns at
        // once.
        synchronized (numberedResponsesReceived) {
            numberedResponsesReceived.put(aResponse.id, true);
            numberedResponsesReceived.notifyAll();
        }
    }

    /**
     * Synchronously (blocking) waits for the given response number to be received.
     * Returns when the response was received or the timeout elapsed.
     *
     * @param aResponseNumber
     *            Id of the awaited response.
     * @return <code>true</code> iff no timeout occurred while waiting.
     */
    public boolean waitFor(long aResponseNumber) {
        // The start time and limit are taken before the lock, so time spent waiting for the
        // monitor counts against the timeout.
        final long startTime = System.currentTimeMillis();
        final long timeoutMillis = getTimeout();
        synchronized (numberedResponsesReceived) {
            while (!numberedResponsesReceived.containsKey(aResponseNumber)) {
                // Check available timeout:
                final long nowTime = System.currentTimeMillis();
                // With a 5000 ms timeout and 1200 ms elapsed, this waits at most 3800 ms. Wake-ups
                // for other ids loop back and shrink the remaining time.
                final long remainingTimeout = timeoutMillis - (nowTime - startTime);
                if (remainingTimeout <= 0) {
                    log.warn("Timeout while waiting for response " + aResponseNumber + ".");
                    return false;
                }

                // Blocking wait:
                try {
                    trace.info("Waiting for response " + aResponseNumber + ".");
                    numberedResponsesReceived.wait(remainingTimeout);
                } catch (InterruptedException e) {
                    // An interrupt is logged and the loop continues, so waitFor still returns only
                    // on receipt or timeout.
                    trace.info("Interrupted while waiting for response " + aResponseNumber);
                }
            }
            return true;
        }
    }

    public String getServerDatabaseUser() {
        return this.serverDatabaseUser;
    }
    public String getServerDatabasePass() {
        return this.serverDatabasePass;
    }

    /**
     * Requests made while disconnected are logged and dropped, not queued.
     */
    public void sendRequest(Object aRequest) {
        if (!isConnected()) {
            log.warn("sendRequest while disconnected not yet implemented: " + aRequest);
            return;
        }
        trace.info("Sending " + aRequest + " to server.");
        client.sendTCP(aRequest);
    }

    /**
     * Blocks until the event thread's queue is empty, or until the thread has stopped or been told
     * to stop.
     */
    public void drainEvents() {
        eventThread.drain();
    }

    /**
     * Observer for did-connect notifications. Local notifications are skipped, and a remote node
     * is added only if its id is not yet known, so repeated notifications add no duplicates.
     */
    @CallbackTarget
    public void handleClientDidConnect(@NotNull Notification aNotification) {
        if (aNotification.isLocal()) {
            return;
        }
        NetworkNode node = (NetworkNode) aNotification.getObject();
        if (NetworkManager.getSharedNetworkManager().getNodeById(node.id) == null) {
            NetworkManager.getSharedNetworkManager().addNode(node);
        }
    }

    /**
     * Observer for did-disconnect notifications. Every node except this one is removed by id; the
     * event thread posts one such notification per known node when the server connection is lost.
     */
    @CallbackTarget
    public void handleClientDidDisconnect(@NotNull Notification aNotification) {
        NetworkNode node = (NetworkNode) aNotification.getObject();
        if (!node.isThisNode()) {
            NetworkManager.getSharedNetworkManager().removeNodeById(node.id);
        }
    }

}
