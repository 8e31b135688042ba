/*
 * Lets the large-custom-object storage singleton work across the network. A client installs a
 * NetworkedLcos that has no local file store. Its getLcosFs returns a proxy to the server's
 * NetworkedLcosFs, and its link registrations are mirrored to the server's NetworkedLcosServer
 * while the shared client is connected, then replayed or withdrawn on connect and disconnect
 * notifications. On the server, enableServerMode publishes both callables once, and each forwards
 * to the storage singleton the server itself has installed.
 */
package com.selsavio.db.lcos;

import com.selsavio.cordage.lcos.LargeCustomObjectLink;
import com.selsavio.cordage.lcos.ObjectStorage;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.network.NetworkCallable;
import com.selsavio.network.NetworkClient;
import com.selsavio.network.NetworkManager;
import com.selsavio.network.NetworkServerInterface;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class NetworkedLcos extends LargeCustomObjectStorage {
    public static final Logger trace = Logger.getLogger("trace");

    /**
     * The type a client asks for when it gets a proxy to NetworkedLcosServer.
     */
    public static interface NetworkedLcosServerInterface {
        void register(LargeCustomObjectLink link);
        void unregister(LargeCustomObjectLink link);
    }

    /**
     * Runs on the server and forwards each link call to the server's own storage singleton. The
     * asserts require that singleton to be a local store, because a NetworkedLcos there would send
     * the call back out over the network.
     */
    protected static final class NetworkedLcosServer
            extends NetworkCallable
            implements NetworkedLcosServerInterface
    {
        public static final int uid = 1369591202;

        @Override
        public void register(LargeCustomObjectLink link) {
            trace.info("Network node registering link.");
            ObjectStorage storage = LargeCustomObjectStorage.getInstance();
            assert(!(storage instanceof NetworkedLcos));
            storage.register(link);
        }

        @Override
        public void unregister(LargeCustomObjectLink link) {
            trace.info("Network node unregistering link.");
            ObjectStorage storage = LargeCustomObjectStorage.getInstance();
            assert(!(storage instanceof NetworkedLcos));
            storage.unregister(link);
        }
    }

    /**
     * Runs on the server and applies each call to the LcosFs of the server's own storage
     * singleton, so the key returned by setValue carries the filename chosen there.
     */
    protected static final class NetworkedLcosFs
            extends NetworkCallable
            implements LcosFs
    {
        public static final int uid = 1369687685;

        @Override
        public LcosFsKey setValue(LcosFsKey key, String data, boolean base64)
                throws IOException
        {
            trace.info("Network node writing to " + key + ".");
            return LargeCustomObjectStorage.getInstance().getLcosFs().setValue(key, data, base64);
        }

        @Override
        @Nullable
        public String getStringValueDirect(String baseDir, String fileName) throws IOException {
            trace.debug("Network node reading " + baseDir + "/" + fileName + ".");
            String r = LargeCustomObjectStorage.getInstance().getLcosFs().getStringValueDirect(baseDir, fileName);
            // A read that would not fit in one network message is refused. The string check
            // compares the character count, and the byte check the byte count, against the same
            // limit.
            if (r != null && r.length() > NetworkManager.getMaximumMessageSize()) {
                throw new IllegalArgumentException("Too large NetworkedLcosFs.getStringValueDirect() return value.");
            }
            return r;
        }

        @Override
        public byte[] getByteValueDirect(String baseDir, String fileName)
                throws IOException
        {
            trace.debug("Network node reading " + baseDir + "/" + fileName + ".");
            byte[] r = LargeCustomObjectStorage.getInstance().getLcosFs().getByteValueDirect(baseDir, fileName);
            if (r != null && r.length > NetworkManager.getMaximumMessageSize()) {
                throw new IllegalArgumentException("Too large NetworkedLcosFs.getByteValueDirect() return value.");
            }
            return r;
        }

        @Override
        public void deleteAllVersions(String baseDir, String fileName)
        {
            trace.info("Network node deleting all versions of " + baseDir + "/" + fileName + ".");
            LargeCustomObjectStorage.getInstance().getLcosFs().deleteAllVersions(baseDir, fileName);
        }

        @Override
        public void deleteOtherVersions(String baseDir, String filename)
        {
            trace.info("Network node deleting other versions of " + baseDir + "/" + filename + ".");
            LargeCustomObjectStorage.getInstance().getLcosFs().deleteOtherVersions(baseDir, filename);
        }
    }

    public static NetworkedLcosServer networkedLcosServer;
    public static NetworkedLcosFs networkedLcosFs;

    /**
     * A client storage has no local LcosFs, so passing one is an error. The new instance replaces
     * the singleton and is returned.
     */
    public static LargeCustomObjectStorage install(@Nullable LcosFs fs) {
        if (fs != null) {
            throw new IllegalArgumentException("NetworkedLcos doesn't use a regular LcosFs instance.");
        }
        setInstance(new NetworkedLcos());
        return instance;
    }


    /**
     * Synchronized and idempotent: the first call creates and registers both callables and returns
     * true, and later calls return false without registering anything.
     */
    public static synchronized boolean enableServerMode() {
        if (networkedLcosServer != null) {
            return false;
        }
        networkedLcosServer = new NetworkedLcosServer();
        networkedLcosFs = new NetworkedLcosFs();
        NetworkServerInterface.getSharedNetworkServerInterface().registerNetworkCallable(
                networkedLcosServer);
        NetworkServerInterface.getSharedNetworkServerInterface().registerNetworkCallable(
                networkedLcosFs);
        return true;
    }


    /**
     * super(null) leaves no local file store. The observers name the handler methods that the
     * notification center calls after a connect and before a disconnect.
     */
    public NetworkedLcos() {
        super(null);
        NotificationCenter.defaultCenter().addObserver(this, "handleDidConnect", "NetworkClientDidConnectNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleWillDisconnect", "NetworkClientWillDisconnectNotification", null);
    }

    /**
     * Undoes both observer registrations made in the constructor.
     */
    public void dispose() {
        NotificationCenter.defaultCenter().removeObserver(this);
    }


    /**
     * Replays every link already registered locally, so links added while offline reach the server
     * once connected. Holding links keeps the set from changing during the loop.
     */
    @CallbackTarget
    public void handleDidConnect(Notification aNotification) {
        NetworkedLcosServerInterface server = NetworkServerInterface.getSharedNetworkServerInterface().getNetworkCallable(
                NetworkedLcosServer.class, NetworkedLcosServerInterface.class);
        synchronized (links) {
            for (LargeCustomObjectLink link : links) {
                server.register(link);
            }
        }
    }

    /**
     * Withdraws every local link from the server before the connection drops. The local set is
     * kept so the next connect can replay it.
     */
    @CallbackTarget
    public void handleWillDisconnect(Notification aNotification) {
        NetworkedLcosServerInterface server = NetworkServerInterface.getSharedNetworkServerInterface().getNetworkCallable(
                NetworkedLcosServer.class, NetworkedLcosServerInterface.class);
        synchronized (links) {
            for (LargeCustomObjectLink link : links) {
                server.unregister(link);
            }
        }
    }

    /**
     * Returns a network proxy rather than a local store, so the base class's reads and writes run
     * on the server.
     */
    @Override
    @Nullable
    protected LcosFs getLcosFs() {
        return NetworkServerInterface.getSharedNetworkServerInterface().getNetworkCallable(
                NetworkedLcosFs.class, LcosFs.class);
    }

    @Override
    public void register(LargeCustomObjectLink link) {
        // The local set is updated first, so if the client is offline now, handleDidConnect still
        // sends this link on the next connect.
        super.register(link);
        if (NetworkClient.getSharedNetworkClient().isConnected()) {
            NetworkedLcosServerInterface server = NetworkServerInterface.getSharedNetworkServerInterface().getNetworkCallable(
                    NetworkedLcosServer.class, NetworkedLcosServerInterface.class);
            server.register(link);
        }
    }

    @Override
    public void unregister(LargeCustomObjectLink link) {
        // The link leaves the local set even when offline, so a later connect does not replay it.
        super.unregister(link);
        if (NetworkClient.getSharedNetworkClient().isConnected()) {
            NetworkedLcosServerInterface server = NetworkServerInterface.getSharedNetworkServerInterface().getNetworkCallable(
                    NetworkedLcosServer.class, NetworkedLcosServerInterface.class);
            server.unregister(link);
        }
    }
}
