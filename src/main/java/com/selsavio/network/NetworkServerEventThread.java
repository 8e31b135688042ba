/*
 * Dispatches each message that NetworkServer queues, by its object's type. Disconnect events post
 * a client-disconnect notification. Handshake requests are checked for version, license, node id,
 * database grant and client password, then the client is registered with NetworkManager and
 * NetworkServerInterface and answered. Distribution requests are relayed to the other clients and
 * posted locally, and node-name requests are answered with this node's name. NetworkServer also
 * calls handleDistributeNotification directly, with no connection.
 */
package com.selsavio.network;

import com.selsavio.base.Application;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CoreUtil;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Queues and asynchronously executes server-level network events recieved from clients.
 * This inherits NetworkEventThread's queue functionality.
 * 
 */
class NetworkServerEventThread extends NetworkEventThread {

	// Source of the per-client database passwords.
	private static final SecureRandom PASSWORD_RANDOM = new SecureRandom();

	private final Logger trace = Logger.getLogger("trace");
	private final Logger log = Logger.getLogger(NetworkServerEventThread.class);

	/**
	 * 
	 * @param message
	 */
	@Override
	protected void handleMessage(@NotNull NetworkMessage message) {
		// Every message NetworkServer queues carries both; the direct call to
		// handleDistributeNotification bypasses this method and these checks.
		assert message.server != null;
		assert message.connection != null;

		long t = System.currentTimeMillis();
		// Disconnects are queued with the node NetworkManager removed as the object, so a null
		// object, meaning no node, is also a disconnect.
		if ((message.object == null) || (message.object instanceof NetworkNode)) {
			trace.info("Processing disconnect of client " + message.connection + ".");
			handleClientDisconnect(message);
		} else {
			trace.info("Received " + message.object + " from client " + message.connection + ".");
			if (message.object instanceof HandshakeRequest) {
				handleHandshake(message);
			} else if (message.object instanceof AsynchronouslyDistributeNotificationRequest) {
				// Only connections registered by a successful handshake may distribute
				// notifications.
				if (NetworkManager.getSharedNetworkManager().getNodeByConnection(message.connection) != null) {
					handleDistributeNotification(message);
				} else {
					log.warn("Ignoring notification from client that has not completed the handshake: " + message.connection);
				}
			} else if (message.object instanceof GetNodeNameRequest) {
				handleGetNodeName(message);
			} else {
				log.warn("Received unknown message from client: " + message.object);
			}
		}
		CoreUtil.multiTock(t, 100, "Handled network message " + message.object);
	}

	/**
	 * Handles an event triggered from the client disconnecting.
	 */
	private void handleClientDisconnect(@NotNull NetworkMessage message) {
		// A null object means no node was registered for the connection, so there is no client to
		// announce.
		if (message.object != null) {
			NotificationCenter.defaultCenter().postNetworkNotification("NetworkClientDidDisconnectNotification",
					((NetworkNode) message.object).cloneForNetworkTransmission());
		}
	}

	/**
	 * Handles the handshake event to ensure and verify the connecting client.
	 * 
	 * @param message
	 *            Message queued for handling
	 */
	private void handleHandshake(@NotNull NetworkMessage message) {
		HandshakeRequest request = (HandshakeRequest) message.object;

		// The client may drop between queuing and handling; there is then nobody to answer or
		// register.
		if (!message.connection.isConnected()) {
			trace.info("Client disconnected after handshake request " + request + ".");
			return;
		}

		HandshakeResponse response = new HandshakeResponse(request.id);
		response.accessGranted = false;

		// Developers tolerate a version gap of one, others none: server 42 with client 41 gives a
		// gap of 1, accepted only in developer mode.
		if (Math.abs(request.clientVersionNumber - Application.getSharedApplication().getNumericVersion()) > (Application.isDeveloper() ? 1
				: 0)) {
			response.error = "Server is running version " + Application.getVersionString() + ".";
		}

		NetworkNode newNode = null;

		// The license check runs before the id check, and either failure nulls newNode so the
		// grant and registration below are skipped.
		if (response.error == null) {
			newNode = new NetworkNode(message.connection, request.clientId, request.clientComputerName, request.clientLicense, true);
			if (NetworkManager.getSharedNetworkManager().getNodeByLicense(newNode.readyShipperLicense) != null) {
				response.error = "ReadyShipper license already in use on the network.";
				newNode = null;
			} else if (NetworkManager.getSharedNetworkManager().getNodeById(newNode.id) != null) {
				response.error = "Node already connected.";
				newNode = null;
			}
		}

		if (newNode != null) {
			response.databaseUser = newNode.getDatabaseUser();
			// 130 random bits written in base 32 give a password of up to 26 characters.
			response.databasePass = new BigInteger(130, PASSWORD_RANDOM).toString(32);
			// The database grant is made before the password check below; on failure both
			// credentials are cleared from the response.
			if (!newNode.grantDatabaseAccess(response.databasePass)) {
				response.error = "Unable to grant database access.";
				response.databaseUser = null;
				response.databasePass = null;
			}
		}
		InetSocketAddress remoteAddress = message.connection.getRemoteAddressTCP();

		if (response.error == null) {
			String passwordEncoded = request.clientPassword;
			// A missing password, or any that differs from the stored encoded one, is rejected and
			// all database fields are cleared.
			if ((passwordEncoded == null) || !passwordEncoded.equals(Preferences.getInstance().getNetworkClientsPasswordEncoded())) {
				response.error = "Invalid password, access denied.";
				response.accessGranted = false;

				response.databaseUser = null;
				response.databasePass = null;
				response.databasePort = null;
			} else {
				response.accessGranted = true;

				response.clientIp = "" + remoteAddress;

				response.databasePort = (Integer) Preferences.get(RegistryKey.DATABASE_PORT);

				response.serverVersion = Application.getVersionString();

				// The node is added before the object-space registration; a failure there is only
				// logged and access stays granted.
				NetworkManager.getSharedNetworkManager().addNode(newNode);

				try {
					NetworkServerInterface.getSharedNetworkServerInterface().addClient(message.connection);
				} catch (Exception e) {
					log.error("addClient failed", e);
				}

				List<NetworkNode> nodes = NetworkManager.getSharedNetworkManager().getNodes();
				response.connectedNodes = nodes.toArray(new NetworkNode[nodes.size()]);

				// Each node is swapped for its transmission copy, so the response never carries
				// the nodes NetworkManager holds.
				for (int i = 0; i < response.connectedNodes.length; i++) {
					response.connectedNodes[i] = response.connectedNodes[i].cloneForNetworkTransmission();
				}
			}
		}

		// The response goes out whether or not access was granted, so a rejected client receives
		// the error before the close below.
		message.server.sendMessage(message.connection, response);

		if (!response.accessGranted) {
			trace.info(String.format("Rejected connection from client at %s: %s", remoteAddress, response.error));
			message.connection.close();
		} else {
			trace.info(String.format("Granted access to client %s from %s.", message.connection, remoteAddress));
			NotificationCenter.defaultCenter().postNetworkNotification("NetworkClientDidConnectNotification",
					newNode.cloneForNetworkTransmission());
		}
	}

	/**
	 * 
	 * @param message
	 *            Message queued for handling
	 */
	protected void handleDistributeNotification(@NotNull NetworkMessage message) {
		AsynchronouslyDistributeNotificationRequest request = (AsynchronouslyDistributeNotificationRequest) message.object;

		NetworkNotification aNotification = request.aNotification;

		NetworkNode networkSource = aNotification.getNetworkSource();

		PostNotificationRequest postRequest = new PostNotificationRequest();
		postRequest.aNotification = aNotification;

		// The source node is counted in notificationsSent instead of being sent its own
		// notification.
		for (NetworkNode node : NetworkManager.getSharedNetworkManager().getClientNodes()) {
			if (node.equals(networkSource)) {
				// Don't send back to the source.
				node.notificationsSent++;
				continue;
			} else {
				message.server.sendMessage(node.getConnection(), postRequest);
			}
		}

		// Post to ReadyShipper's notification center.
		Notification localNotification = networkSource.isThisNode() ? new Notification(aNotification) : aNotification;

		// A notification from this server's own node is wrapped in a new Notification; one from a
		// client is posted as received.
		NotificationCenter.defaultCenter().postNotification(localNotification);

		// Only remote requests have a connection, so only they get an acknowledgement carrying the
		// request id.
		if (message.connection != null) {
			message.server.sendMessage(message.connection,
					new AsynchronouslyDistributeNotificationRequest.AsynchronouslyDistributeNotificationResponse(request.id));
		}
	}

	/**
	 * 
	 * @param message
	 *            Message queued for handling
	 */
	private void handleGetNodeName(@NotNull NetworkMessage message) {
		// Answers with the name of NetworkManager's own node.
		message.server.sendMessage(message.connection, new GetNodeNameResponse(NetworkManager.getSharedNetworkManager().getNode().getName()));
	}
}
