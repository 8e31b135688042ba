package com.selsavio.network;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.google.common.base.Preconditions;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.Selector;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ReadyShipper NetworkServer, to which clients will connect.
 * 
 */
public class NetworkServer {
	/**
	 * If a client does not disconnect, then forcibly disconnect it
	 * after this many milliseconds. Default is 1 minute.
	 */
	public static final long CLIENT_DISCONNECT_TIMEOUT = 60 * 1000;
	
	private final static Logger log   = Logger.getLogger(NetworkServer.class);
	private final static Logger trace = Logger.getLogger("trace");
	
	@Nullable
	private static NetworkServer sharedServer = null;

	@Nullable
	private Server server;

	@NotNull
	private final NetworkServerEventThread eventThread;

	private boolean isShuttingDown;

	/**
	 * Shared shutdown task.
	 */
	@Nullable
	private BackgroundTask shutdownTask;

	private NetworkServer() {
		// Start the network manager.
		NetworkManager.getSharedNetworkManager();

		eventThread = new NetworkServerEventThread();
		eventThread.start();
	}

	/**
	 * Destroy the shared instance.
	 */
	public synchronized static void destroy() {
		if (sharedServer != null) {
			sharedServer.dispose();
		}

		sharedServer = null;
	}

	/**
	 * Request that all internal threads end.
	 */
	public synchronized void dispose() {
		if (server != null) {
			disconnect();
		}
		eventThread.die();
	}

	/**
	 * @return shared instance
	 */
	@NotNull
	public static NetworkServer getSharedNetworkServer() {
		// Read once into a local so the null check and the return see the same value; the class
		// lock is taken only while no instance exists.
		NetworkServer shared = sharedServer;
		if (shared == null) {
			synchronized (NetworkServer.class) {
				if(sharedServer == null){
					sharedServer = new NetworkServer();
				}
				shared = sharedServer;
			}
		}
		return shared;
	}

	/**
	 * Create a new server.
	 * 
	 * @return new server
	 */
	@NotNull
	protected static Server createServer() {
		// The KryoNet buffers are a 2 MiB write buffer (2,097,152 bytes) and a 1 MiB object
		// buffer, so one serialized message must fit in 1,048,576 bytes.
		return new Server(2 * 1024 * 1024, 1024 * 1024);
	}

	/**
	 * @return true if the server started up successfully
	 */
	public synchronized boolean connect() {
		Server newServer = createServer();
		NetworkManager.getSharedNetworkManager().initializeKryo(newServer.getKryo());
		return connect(newServer);
	}

	/**
	 * @param newServer
	 * @return  true if the server started up successfully
	 */
	protected synchronized boolean connect(@NotNull final Server newServer) {
		final int timeoutMillis = (Integer) Preferences.get(RegistryKey.NETWORK_TIMEOUT);
		// Cleared so that a server restarted after a shutdown accepts connections again instead of
		// closing them in connected().
		this.isShuttingDown = false;

		server = newServer;
		// Drops any client-side server connection, because registerNetworkCallable throws while
		// one is set and getNetworkCallable returns null only when none is.
		NetworkServerInterface.getSharedNetworkServerInterface().setServerConnection(null);
		// No port is bound until bind below, so no client can connect before the listener is
		// added.
		newServer.start();
		newServer.addListener(new Listener() {

			@Override
			public void received(Connection connection, @NotNull Object object) {
				long t = System.currentTimeMillis();
				// Kryonet's own messages go to the default listener handling.
				if (object.getClass().getPackage().getName().startsWith("com.esotericsoftware.kryonet")) {
					super.received(connection, object);
				}else {
					try {
						handleReceived(connection, object);
					} catch (Exception e) {
						log.error("handleReceived failed", e);
					}
				}
				CoreUtil.multiTock(t, 100, "[Warning] Preprocessed network message " + object);
			}

			@Override
			public void connected(@NotNull Connection connection) {
				super.connected(connection);
				
				// A client that connects after shutdown has begun is closed at once and never gets
				// a timeout or keep-alive.
				if (isShuttingDown) {
					trace.info(connection + " connected during shutdown. Closing.");
					connection.close();
				} else {
					trace.info(connection + " connected.");
					connection.setTimeout(timeoutMillis);
				    // Keep-alive at half the timeout, e.g. a 12000 ms timeout sends a keep-alive
				    // every 6000 ms, so a live idle link is not dropped.
				    connection.setKeepAliveTCP(timeoutMillis / 2);
				}
			}

			@Override
			public void disconnected(Connection connection) {
				super.disconnected(connection);
				try {
					// Caught here so a cleanup failure is logged and not thrown into the KryoNet
					// update thread.
					serverImmediateDisconnect(connection, "kryonet server disconnected event");
				} catch (Exception e) {
					log.error("serverImmediateDisconnect failed", e);
				}
			}
		});

		int tcpPort = (Integer) Preferences.get(RegistryKey.NETWORK_SERVER_TCP_PORT);
		int udpPort = (Integer) Preferences.get(RegistryKey.NETWORK_SERVER_UDP_PORT);

		try {
			// On failure the started server stays in the server field, so a later disconnect()
			// still stops it.
			newServer.bind(tcpPort, udpPort);
		} catch (IOException e) {
			log.error("Failed to start ReadyShipper server.", e);
			MessageConsole.addLineToHeader("Other Messages", "Network Error", "Unable to initiate network server mode.");
			return false;
		}

		trace.info(String.format("Started ReadyShipper server on TCP port %d, UDP port %d.", tcpPort, udpPort));
		return true;
	}

	/**
	 * Shutdown task that waits for all registered clients to
	 * disconnect, then stops the server.
	 * 
	 * @return shutdown task
	 */
	@Nullable
	public synchronized BackgroundTask getShutdownTask() {
		// Built once and reused; later calls return the same task.
		if (shutdownTask == null) {
			shutdownTask = new BackgroundTask("Server Shutdown") {
				/**
				 * 
				 * @return if true, then the task can be cancelled
				 */
				@Override
				public boolean isCancelAllowed() {
					return true;
				}

				/**
				 * @return current work
				 */
				@NotNull
				@Override
				public String getCurrentWorkTask() {
					return "Waiting for clients to disconnect...";
				}

				/**
				 * @return null
				 */
				@Nullable
				@Override
				public Object call() throws Exception {
					// Set first so clients connecting during the wait are closed by the connected
					// listener.
					isShuttingDown = true;

					NotificationCenter.defaultCenter().postNetworkNotification(
							"ServerWillTerminateNotification", null);

					long startTime = System.currentTimeMillis();

					while (true) {
						List<NetworkNode> connected = NetworkManager.getSharedNetworkManager().getClientNodes();
						if (connected.size() == 0) {
							// We're all good.
							break;
						}

						// After 60 s or a cancel request, all remaining clients are disconnected;
						// the loop still waits, polling every 100 ms, until the client list is
						// empty.
						if (System.currentTimeMillis() - startTime > CLIENT_DISCONNECT_TIMEOUT || isCancelling()) {
							acknowledgeCancel();

							trace.warn(String.format("Timeout while waiting for clients %s to disconnect.", CoreUtil.join(connected, ", ")));

							for (NetworkNode node : connected) {
								node.disconnect();
							}
						}

						try {
							// Interrupts are swallowed; the loop ends only when no client nodes
							// remain.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// Ignore.
						}
					}
					NetworkServer.getSharedNetworkServer().disconnect();

					return null;
				}
			};
		}

		return shutdownTask;
	}

	/**
	 * 
	 * @param connection
	 * @param reason
	 */
	private void serverImmediateDisconnect(Connection connection, String reason) {
		// The connection leaves the object space and the node registry before the disconnect event
		// is queued.
		trace.info(connection + " disconnected (" + reason + ").");
		NetworkServerInterface.getSharedNetworkServerInterface().removeClient(connection);
		NetworkNode disconnectedClient = NetworkManager.getSharedNetworkManager().handleDisconnect(connection);
		eventThread.queueMessage(new NetworkMessage(this, connection, disconnectedClient));
	}

	/**
	 * 
	 * @param connection
	 * @param object
	 */
	private void handleReceived(Connection connection, Object object) {
		// Queued so handling runs on the event thread, not the KryoNet update thread.
		eventThread.queueMessage(new NetworkMessage(this, connection, object));
	}

	/**
	 * 
	 * @return true if the server was running, and was shutdown
	 */
	public synchronized boolean disconnect() {
		if (server == null) {
			return false;
		}

		// Set before stopping so any connection accepted while stopping is closed.
		isShuttingDown = true;
		destroyServer(server);

		server = null;
		// Also drops the shared interface, so the next connect() gets a new one with a fresh
		// ObjectSpace.
		NetworkServerInterface.getSharedNetworkServerInterface().destroy();

		trace.info("Stopped ReadyShipper server.");
		return true;
	}

	/**
	 * Fully shutdown the server, and clean up any remaining Java objects.
	 * 
	 * @param aServer
	 */
	public static void destroyServer(@NotNull final Server aServer) {
		// Stop the server.
		aServer.stop();
		aServer.close();
		// The selector is read from the KryoNet Server field named "selector"; if that field is
		// absent, the exception is logged and the selector stays open.
		closeServerSelector(aServer);
	}

	/**
	 * Closes the server's internal selector, reached through reflection.
	 * 
	 * @param server
	 */
	public static void closeServerSelector(Server server) {
		try {
			Field selectorField = server.getClass().getDeclaredField("selector");
			selectorField.setAccessible(true);
			Selector selector = (Selector) selectorField.get(server);
			if (selector != null) {
				selector.close();
			}
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * 
	 * @param connection
	 *            target
	 * @param message
	 *            message to send
	 */
	public void sendMessage(@NotNull Connection connection, @NotNull Object message) {
		Preconditions.checkNotNull(connection, "connection");
		
		// A send to a dead connection is dropped; if a node is still registered for it, the
		// disconnect cleanup runs here.
		if (!connection.isConnected()) {
			// TODO: Handle this case.
			log.warn("sendMessage to disconnected node not yet implemented.");
			NetworkNode node = NetworkManager.getSharedNetworkManager().getNodeByConnection(connection);
			if (node != null) {
				log.warn("Failed to notice that " + node + " disconnected. Disconnecting now.");
				serverImmediateDisconnect(connection, "sendMessage found !connection.isConnected() for node "
						+ node);
			}
			return;
		}

		// AssertionError is an Error, so catch (Exception) blocks such as the one around
		// handleReceived do not absorb it.
		if (message instanceof AsynchronouslyDistributeNotificationRequest || message instanceof HandshakeRequest) {
			throw new AssertionError("Client-to-server message sent server-to-client.");
		}

		trace.info("Sending " + message + " to " + connection + ".");

		connection.sendTCP(message);
	}

	/**
	 * Distributes the notification to all nodes except the source and then sends the notification to the
	 * application's notification center
	 * 
	 * @param aRequest
	 */
	public void distributeNotificationToSelfAndClients(AsynchronouslyDistributeNotificationRequest aRequest) {
		// Runs on the caller's thread without queuing; the null connection means no
		// acknowledgement is sent.
		eventThread.handleDistributeNotification(new NetworkMessage(this, null, aRequest));
	}

	public void drainEvents() {
		eventThread.drain();
	}
}
