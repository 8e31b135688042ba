/*
 * Keeps the process-wide list of network nodes and configures the Kryo serializer that nodes use
 * to exchange messages. A single shared instance is created on first use and needs a valid license
 * key first. Its own node always sits at index 0 of the list, and on a client the server node is
 * kept at index 1. Other nodes are added and removed as connections arrive and drop. Notifications
 * posted through it are wrapped with a copy of the own node as their source. They are then either
 * spread by the server or sent to the server by a client, depending on whether the application
 * runs as server.
 */
package com.selsavio.network;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Server;
import com.esotericsoftware.kryonet.rmi.ObjectSpace;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.selsavio.base.Application;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.lcos.LargeCustomObjectLink;
import com.selsavio.cordage.network.CoreNetworkManager;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.db.lcos.LargeCustomObjectStorage;
import com.selsavio.db.lcos.LcosFs;
import com.selsavio.db.lcos.LcosFsKey;
import com.selsavio.db.lcos.NetworkedLcos;
import com.selsavio.orders.LightOrderDescription;
import com.selsavio.registration.KeyHandler;
import com.selsavio.util.Native;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NetworkManager extends CoreNetworkManager {

    /**
     * General log for this class; trace below goes to the shared "trace" log that records node
     * connects, disconnects and addresses.
     */
    private static final Logger log = Logger.getLogger(NetworkManager.class);
    private static final Logger trace = Logger.getLogger("trace");

    /**
     * Created lazily by getSharedNetworkManager and cleared by destroy; the next call after
     * destroy builds a fresh manager.
     */
    @Nullable
    private static NetworkManager sharedNetworkManager;

    /**
     * 1 << 20 is 1,048,576 bytes; the write buffer is twice that, 2,097,152 bytes.
     */
    public static final int OBJECT_BUFFER_SIZE = 1 << 20;
    public static final int WRITE_BUFFER_SIZE = OBJECT_BUFFER_SIZE * 2;

    public static final String ServerWillTerminateNotification = "ServerWillTerminateNotification";

    /**
     * Resolves the shared manager (creating it if needed) and returns the id of its own node.
     */
    @Nullable
    public static String getNodeId() {
        return getSharedNetworkManager().getNode().getId();
    }

    static {
        // Runs once when this class is loaded, so the storage limit of 65536 is in place before
        // any manager instance exists.
        LargeCustomObjectStorage.MAXIMUM_OBJECT_SIZE = 65536;
    }

    /**
     * The Kryo instance last passed to initializeKryo; null until then, in which case
     * assertCanTransmit skips its checks.
     */
    Kryo kryoInstance;
    /**
     * Index 0 holds this process's own node; on a client index 1 holds the server node once
     * setServerNode has run. Entries are compared by id through NetworkNode.equals.
     */
    @NotNull
    protected final ArrayList<NetworkNode> nodes;

    private NetworkManager() {
        // Set before any socket is opened by this class so that the Java networking stack prefers
        // IPv4 addresses.
        System.setProperty("java.net.preferIPv4Stack", "true");
        // Throws IllegalStateException when the key is invalid, so getSharedNetworkManager fails
        // until the license check has passed.
        if (!KeyHandler.getInstance().getKey().isValid()) {
            throw new IllegalStateException("The network manager should not be started before the license check.");
        }
        nodes = new ArrayList<>();

        // Passing a null id makes NetworkNode derive the id from the license, and checkLicense
        // true normalises and validates the license again.
        NetworkNode myNode = new NetworkNode(null, null, Native.getComputerName(),
                KeyHandler.getInstance().getKey().key, true);
        trace.info("Created my node: " + myNode + " from " + KeyHandler.getInstance().getKey().key);
        nodes.add(myNode);
        traceOwnNetworkAddresses();
        // Observers are bound by method name, so renaming applicationWillTerminate or
        // serverWillTerminate would silently stop these callbacks.
        NotificationCenter.defaultCenter().addObserver(this, "applicationWillTerminate",
                "ProgramWillTerminateNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "serverWillTerminate",
                ServerWillTerminateNotification, null);
    }

    /**
     * Only logs; any failure while listing interfaces is caught and traced, so it never stops the
     * constructor.
     */
    private static void traceOwnNetworkAddresses() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            StringBuilder addresses = new StringBuilder("Own IP addresses are: ");

            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = interfaces.nextElement().getInetAddresses();

                while (inetAddresses.hasMoreElements()) {
                    addresses.append("\n ").append(inetAddresses.nextElement().getHostAddress());
                }
            }

            trace.info(addresses.toString());
        }
        catch (Exception e) {
            trace.error("Unable to trace network addresses.", e);
        }
    }

    @NotNull
    public static NetworkManager getSharedNetworkManager() {
        // Fast path without locking; the synchronized block re-checks for null so that two racing
        // callers create only one manager.
        if (sharedNetworkManager != null) return sharedNetworkManager;

        synchronized (NetworkManager.class) {
            if (sharedNetworkManager == null) {
                sharedNetworkManager = new NetworkManager();
            }
        }
        return sharedNetworkManager;
    }

    /**
     * Builds a separate server and prepares its Kryo, which also replaces kryoInstance with that
     * server's Kryo.
     */
    public Server initTestMode() {
        Server testModeServer = NetworkServer.createServer();
        initializeKryo(testModeServer.getKryo());
        return testModeServer;
    }

    /**
     * Unregisters the notification observers before dropping the reference, so an old instance no
     * longer reacts to terminate notifications.
     */
    public static synchronized void destroy() {
        if (sharedNetworkManager != null) {
            sharedNetworkManager.dispose();
        }
        sharedNetworkManager = null;
    }

    private void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
    }

    @NotNull
    public String getCurrentNodeId() {
        return getNodeId();
    }

    /**
     * Does nothing when the same Kryo is passed twice. Kryo gives classes ids in the order they
     * are registered, so both ends of a connection must run this same sequence to agree on the
     * ids.
     */
    protected void initializeKryo(@NotNull final Kryo kryo) {
        if (kryo == kryoInstance) return;
        kryoInstance = kryo;

        ObjectSpace.registerClasses(kryo);
        kryo.register(HandshakeRequest.class);
        kryo.register(HandshakeResponse.class);
        kryo.register(AsynchronouslyDistributeNotificationRequest.class);
        kryo.register(AsynchronouslyDistributeNotificationRequest.AsynchronouslyDistributeNotificationResponse.class);
        kryo.register(PostNotificationRequest.class);
        kryo.register(GetNodeNameRequest.class);
        kryo.register(GetNodeNameResponse.class);
        kryo.register(byte[].class);
        kryo.register(byte.class);
        kryo.register(long[].class);
        kryo.register(long.class);
        kryo.register(Boolean.class);

        // Writes the entry count followed by each key and value with its class; reading rejects a
        // negative count with KryoException, fills a HashMap and copies it, so entry order after a
        // round trip follows the HashMap.
        Serializer immutableMapSerializer = new Serializer() {
            public void write(@NotNull Kryo kryo, @NotNull Output output, Object o) {
                ImmutableMap map = (ImmutableMap) o;
                output.writeInt(map.size());
                for (Object entryObj : map.entrySet()) {
                    Map.Entry entry = (Map.Entry) entryObj;
                    kryo.writeClassAndObject(output, entry.getKey());
                    kryo.writeClassAndObject(output, entry.getValue());
                }
            }

            public Object read(@NotNull Kryo kryo, @NotNull Input input, Class aClass) {
                int size = input.readInt();
                if (size < 0) {
                    throw new KryoException("Invalid map size: " + size);
                }
                Map map = Maps.newHashMap();
                for (int i = 0; i < size; i++) {
                   map.put(kryo.readClassAndObject(input), kryo.readClassAndObject(input));
                }
                return ImmutableMap.copyOf(map);
            }
        };
        // Kryo picks a serializer by an object's runtime class, so the empty, single-entry and
        // multi-entry ImmutableMap classes are each registered as well as the abstract type.
        kryo.register(ImmutableMap.class, immutableMapSerializer);
        // Also register the concrete ImmutableMap implementation classes.
        kryo.register(ImmutableMap.of().getClass(), immutableMapSerializer);
        kryo.register(ImmutableMap.of("a", 5L).getClass(), immutableMapSerializer);
        kryo.register(ImmutableMap.of("a", "b", "c", "d").getClass(), immutableMapSerializer);

        kryo.register(DBString.class);
        kryo.register(DBLong.class);
        kryo.register(Notification.class);
        kryo.register(NetworkNotification.class);
        kryo.register(NetworkNode.class);
        kryo.register(NetworkNode[].class);
        kryo.register(NetworkedLcos.class);
        kryo.register(NetworkedLcos.NetworkedLcosServerInterface.class);
        kryo.register(LargeCustomObjectLink.class);
        kryo.register(LcosFs.class);
        kryo.register(LcosFsKey.class);
        kryo.register(LightOrderDescription.class);
        kryo.register(ArrayList.class);

        // From here on, writing an object of any class not registered above fails instead of
        // writing its class name.
        kryo.setRegistrationRequired(true);
    }

    /**
     * Matches by identity of the Connection object, not by address; a null connection never
     * matches, so nodes without a connection are not returned.
     */
    @Nullable
    public synchronized NetworkNode getNodeByConnection(@Nullable Connection connection) {
        if (connection == null) {
            return null;
        }
        for (NetworkNode node : nodes) {
            if (node != null && node.getConnection() == connection) return node;
        }
        return null;
    }

    /**
     * Revokes the node's database access before removing it, and returns the removed node, or null
     * when no node uses this connection.
     */
    @Nullable
    public synchronized NetworkNode handleDisconnect(Connection connection) {
        for (int i = 0; i < nodes.size(); i++) {
            NetworkNode node = nodes.get(i);
            if (node != null && node.getConnection() == connection) {
                node.revokeDatabaseAccess();
                trace.info(node + " (" + connection + ") disconnected.");
                return nodes.remove(i);
            }
        }
        return null;
    }

    /**
     * Comparison ignores case, so "abc123" and "ABC123" find the same node.
     */
    @Nullable
    public NetworkNode getNodeByLicense(String readyShipperLicense) {
        for (NetworkNode node : nodes) {
            if (node != null && node.readyShipperLicense.equalsIgnoreCase(readyShipperLicense)) {
                return node;
            }
        }
        return null;
    }

    @Nullable
    public NetworkNode getNodeById(String id) {
        for (NetworkNode node : nodes) {
            if (node != null && node.id.equals(id)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Removes only the first node with this id; nothing happens if none matches.
     */
    public synchronized void removeNodeById(String id) {
        Iterator<NetworkNode> nodesIterator = nodes.iterator();
        while (nodesIterator.hasNext()) {
            NetworkNode node = nodesIterator.next();
            if (node != null && node.id.equals(id)) {
                nodesIterator.remove();
                break;
            }
        }
    }

    /**
     * On the server its own node at index 0 is the server node; on a client it is the entry at
     * index 1, or null while only the own node is listed.
     */
    @Nullable
    public synchronized NetworkNode getServerNode() {
        if (isServer()) return nodes.get(0);
        // On a client the server node sits right after this node, if it has been added.
        return nodes.size() > 1 ? nodes.get(1) : null;
    }

    public synchronized void setServerNode(NetworkNode serverNode) {
        // On the server, unless a unit test client license is set, only its own node is accepted;
        // any other node throws IllegalArgumentException.
        if (isServer() && NetworkClient.unitTestClientLicense == null) {
            if (serverNode != nodes.get(0)) {
                throw new IllegalArgumentException("this node is the server");
            }
            return;
        }
        // indexOf uses id equality: at index 1 the given instance replaces the stored one, index 0
        // means the own node was passed, and otherwise the node is inserted at index 1 and any
        // clients shift back by one.
        int index = nodes.indexOf(serverNode);
        if (index == 1) {
            nodes.set(index, serverNode);
            return;
        }
        else if (index == 0) {
            // This node itself was given as the server node.
            return;
        }
        assert index == -1;
        nodes.add(1, serverNode);
    }

    /**
     * Adding the very same instance again is a no-op, but a different instance that shares an id
     * or connection with a listed node throws IllegalArgumentException.
     */
    public synchronized void addNode(@NotNull NetworkNode newNode) {
        Preconditions.checkNotNull(newNode);
        Preconditions.checkNotNull(newNode.readyShipperLicense);
        Preconditions.checkNotNull(newNode.id);

        assert getNodeByLicense(newNode.readyShipperLicense) == null;

        NetworkNode nodeExistsById = getNodeById(newNode.getId());
        if (nodeExistsById == newNode) return;
        Preconditions.checkArgument(nodeExistsById == null, "%s already added with the same id as the new node %s", nodeExistsById, newNode);

        if (newNode.getConnection() != null) {
            NetworkNode nodeExistsByConnection = getNodeByConnection(newNode.getConnection());
            if (nodeExistsByConnection == newNode) return;
            Preconditions.checkArgument(nodeExistsByConnection == null, "%s already added with the same connection as the new node %s", nodeExistsByConnection, newNode);
        }
        
        nodes.add(newNode);
        trace.info(newNode + " connected.");
    }

    /**
     * The own node created in the constructor; index 0 is never removed by the methods here unless
     * its id or connection is matched.
     */
    @NotNull
    public NetworkNode getNode() {
        return nodes.get(0);
    }

    @NotNull
    public List<NetworkNode> getClientNodes() {
        // Clients get an empty list. On the server the copy drops the own node at index 0 and any
        // node whose connection is null; those nodes stay in the shared list itself, only the
        // returned copy is filtered.
        if (!isServer()) return new ArrayList<>();

        ArrayList<NetworkNode> clientNodes = new ArrayList<>();
        clientNodes.addAll(nodes);
        clientNodes.remove(0);
        for (Iterator<NetworkNode> nodeIterator = clientNodes.iterator(); nodeIterator.hasNext(); ) {
            NetworkNode node = nodeIterator.next();
            if (node != null && node.getConnection() == null && Application.isServer()) {
                trace.warn("Removing " + node + " from the list of nodes because its connection is null.");
                nodeIterator.remove();
            }
        }
        return clientNodes;
    }

    /**
     * Returns the shared list itself, not a copy; changes made through it bypass the synchronized
     * methods above.
     */
    @NotNull
    public List<NetworkNode> getNodes() {
        return nodes;
    }

    @NotNull
    public List<NetworkNode> getNonNullNodes() {
        List<NetworkNode> nonNullNodes = new ArrayList<>();
        for (NetworkNode node : nodes) {
            if (node != null) nonNullNodes.add(node);
        }
        return nonNullNodes;
    }

    public boolean isServer() {
        return Application.isServer();
    }

    /**
     * Called by NotificationCenter on program termination; only the server starts its shutdown
     * task, clients ignore it.
     */
    @CallbackTarget
    public void applicationWillTerminate(Notification aNotification) {
        if (!isServer()) return;
        NetworkServer.getSharedNetworkServer().getShutdownTask().ensureStarted();
    }

    @CallbackTarget
    public void serverWillTerminate(Notification aNotification) {
        trace.info("serverWillTeminate (isServer? " + isServer() + ")");
        if (isServer()) return;
        NotificationCenter.defaultCenter().postNotification("DataStorageWillTerminateNotification", null);
        Application.displayErrorDialog("The server is shutting down. ReadyShipper will close.");
        new BackgroundTask("Shutdown Due to Server Termination") {
            @Override
            @Nullable
            public Object call() throws Exception {
                Application.maybeQuit();
                return null;
            }
        }.schedule(2000);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                NetworkClient.getSharedNetworkClient().disconnect();
            }
        }, 30000);
    }

    /**
     * The notification is wrapped with a transmission copy of the own node as source. The server
     * hands it to distributeNotificationToSelfAndClients. A client first sends the request, then
     * posts the notification locally, and then blocks in waitFor until the reply carrying the
     * request id arrives.
     */
    public void postNotification(@NotNull Notification aNotification) {
        AsynchronouslyDistributeNotificationRequest request = new AsynchronouslyDistributeNotificationRequest();
        request.aNotification = new NetworkNotification(getNode().cloneForNetworkTransmission(), aNotification);

        if (isServer()) {
            NetworkServer.getSharedNetworkServer().distributeNotificationToSelfAndClients(request);
        }
        else {
            NetworkClient.getSharedNetworkClient().sendRequest(request);
            // Post locally, then wait for the server to acknowledge the request.
            NotificationCenter.defaultCenter().postNotification(aNotification);
            NetworkClient.getSharedNetworkClient().waitFor(request.id);
        }
    }

    /**
     * 131072 bytes, that is 128 KiB.
     */
    public static int getMaximumMessageSize() {
        return 131072;
    }

    /**
     * Always returns true so it can sit inside an assert. A null object or a manager whose Kryo is
     * not yet set passes unchecked. The round trip runs only when assertions are enabled, while
     * the serializer check runs every time and throws IllegalArgumentException when Kryo reports
     * no serializer.
     */
    public static boolean assertCanTransmit(@Nullable Object anObject) {
        if (anObject == null) return true;
        Kryo kryo = getSharedNetworkManager().kryoInstance;
        if (kryo == null) return true;
        assert isEqualNetworkRoundtrip(anObject, kryo, 4096);
        Preconditions.checkArgument(kryo.getSerializer(anObject.getClass()) != null, "%s can't be transmitted.", anObject);
        return true;
    }

    /**
     * Serialises the object with its class and reads it back. ArrayUtils.isEquals compares arrays
     * by content, and a mismatch is only logged as a warning; maxSize just sizes the initial
     * buffer, it does not limit the output.
     */
    private static boolean isEqualNetworkRoundtrip(Object anObject, @NotNull Kryo kryo, int maxSize) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream(maxSize);
        Output output = new Output(outStream);
        kryo.writeClassAndObject(output, anObject);
        output.close();

        Input input = new Input(new ByteArrayInputStream(outStream.toByteArray()));
        Object copy = kryo.readClassAndObject(input);
        input.close();

        if (!ArrayUtils.isEquals(anObject, copy)) {
            log.warn(String.format("Network round trip object not equal to original: %s <> %s.", anObject, copy));
        }
        return true;
    }

}
