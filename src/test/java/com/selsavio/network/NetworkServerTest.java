/*
 * Tests the program's network server with a KryoNet client in the same process. The class points
 * the server's TCP and UDP ports at free ports and connects the shared server before the tests.
 * The first test finds the server by name, completes a handshake, and then checks notifications in
 * both directions. The second runs a look-up against a bare KryoNet server that never sends its
 * name and checks that it still ends. The received queue collects what the client gets, posted
 * collects what the server's notification center delivers, and poll drains received by type.
 */
package com.selsavio.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's network server with a client on the same machine: the client's look-up finds the
 * server by its name, the handshake gives the client the database port and a database account,
 * and notifications pass both ways.
 */
public class NetworkServerTest {

	/**
	 * Filled by the client listener, without KryoNet's own internal objects.
	 */
	private static final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	/**
	 * Filled by the observer registered for "TestFromClientNotification".
	 */
	private static final BlockingQueue<Notification> posted = new LinkedBlockingQueue<Notification>();

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
		// Binding port 0 finds a free port; the sockets are closed again so the server can bind
		// the same ports.
		ServerSocket tcp = new ServerSocket(0);
		DatagramSocket udp = new DatagramSocket(0);
		Preferences.put(RegistryKey.NETWORK_SERVER_TCP_PORT, tcp.getLocalPort());
		Preferences.put(RegistryKey.NETWORK_SERVER_UDP_PORT, udp.getLocalPort());
		// the look-up listens this long for servers' answers
		Preferences.put(RegistryKey.NETWORK_TIMEOUT, 5000);
		tcp.close();
		udp.close();
		assertTrue(NetworkServer.getSharedNetworkServer().connect());
	}

	@AfterClass
	public static void stop() {
		NetworkServer.getSharedNetworkServer().disconnect();
	}

	@Test
	public void clientFindsTheServerLearnsTheDatabasePortAndNotificationsPassBothWays() throws Exception {
		Map<InetAddress, String> servers = new ClientConnectionWorkflow.LookupServersTask("Look up", 1).call();
		assertNotNull("no server found", servers);
		// The server answers the look-up with the same name as this machine's network node.
		assertTrue(servers.toString(), servers.containsValue(NetworkManager.getSharedNetworkManager().getNode().getName()));

		// The observer's method is found by the name "handle", so the string must match the
		// method.
		NotificationCenter.defaultCenter().addObserver(new Object() {
			void handle(Notification n) {
				posted.add(n);
			}
		}, "handle", "TestFromClientNotification", null);

		Client client = new Client(NetworkManager.WRITE_BUFFER_SIZE, NetworkManager.OBJECT_BUFFER_SIZE);
		// The client registers its classes the same way as the server so both serialize the same
		// messages.
		NetworkManager.getSharedNetworkManager().initializeKryo(client.getKryo());
		client.addListener(new Listener() {
			public void received(Connection connection, Object object) {
				// Objects from KryoNet's own packages are skipped, so only program messages reach
				// the queue.
				if (!object.getClass().getPackage().getName().startsWith("com.esotericsoftware"))
					received.add(object);
			}
		});
		client.start();
		try {
			client.connect(5000, "127.0.0.1", NetworkClient.getServerTcpPort(), NetworkClient.getServerUdpPort());
			HandshakeRequest handshake = new HandshakeRequest(null, "client", "UNIT-TEST-CLIENT",
					Preferences.getInstance().getNetworkClientsPasswordEncoded());
			client.sendTCP(handshake);
			HandshakeResponse response = (HandshakeResponse) received.poll(20, TimeUnit.SECONDS);
			assertNotNull("no handshake response", response);
			assertTrue(response.error, response.accessGranted);
			// The response carries the request's id, which pairs it with the handshake.
			assertEquals(handshake.id, response.id);
			assertEquals(Preferences.get(RegistryKey.DATABASE_PORT), response.databasePort);
			// The database account name comes from the client's name through generateId.
			assertEquals(NetworkNode.generateId("UNIT-TEST-CLIENT"), response.databaseUser);
			assertEquals(NetworkManager.getNodeId(), response.getServerId());

			// client to server
			NetworkNode clientNode = response.connectedNodes[response.connectedNodes.length - 1];
			AsynchronouslyDistributeNotificationRequest request = new AsynchronouslyDistributeNotificationRequest();
			request.aNotification = new NetworkNotification(clientNode, new Notification("TestFromClientNotification", DBString.of("up"), null));
			client.sendTCP(request);
			Notification up = posted.poll(20, TimeUnit.SECONDS);
			assertNotNull("notification not posted on the server", up);
			assertEquals(DBString.of("up"), up.getObject());
			// Objects of other types are skipped until the acknowledgement arrives, which must
			// carry the request's id.
			Object ack = poll(AsynchronouslyDistributeNotificationRequest.AsynchronouslyDistributeNotificationResponse.class);
			assertEquals(request.id, ((NumberedResponse) ack).id);

			// server to client
			NotificationCenter.defaultCenter().postNetworkNotification("TestFromServerNotification", DBString.of("down"));
			PostNotificationRequest down = (PostNotificationRequest) poll(PostNotificationRequest.class);
			// Other network notifications may reach the client too, so they are skipped until the
			// one posted here.
			while (!"TestFromServerNotification".equals(down.aNotification.getName()))
				down = (PostNotificationRequest) poll(PostNotificationRequest.class);
			assertEquals(DBString.of("down"), down.aNotification.getObject());
			// The notification is marked as coming from the server's node.
			assertEquals(NetworkManager.getNodeId(), down.aNotification.getNetworkSource().getId());
		} finally {
			client.stop();
		}
	}

	@Test
	public void theLookUpEndsWhenAServerNeverTellsItsName() throws Exception {
		// a server that answers the look-up and takes connections, but not the name request
		Server silent = new Server();
		NetworkManager.getSharedNetworkManager().initializeKryo(silent.getKryo());
		ServerSocket tcp = new ServerSocket(0);
		DatagramSocket udp = new DatagramSocket(0);
		// The current ports are kept and put back in the finally block, since other code reads the
		// same preferences.
		Object tcpPort = Preferences.get(RegistryKey.NETWORK_SERVER_TCP_PORT);
		Object udpPort = Preferences.get(RegistryKey.NETWORK_SERVER_UDP_PORT);
		Preferences.put(RegistryKey.NETWORK_SERVER_TCP_PORT, tcp.getLocalPort());
		Preferences.put(RegistryKey.NETWORK_SERVER_UDP_PORT, udp.getLocalPort());
		tcp.close();
		udp.close();
		// Binds to the ports just stored, through the same getters the look-up uses.
		silent.bind(NetworkClient.getServerTcpPort(), NetworkClient.getServerUdpPort());
		silent.start();
		try {
			// Running the look-up on its own thread lets get fail after 60 seconds instead of
			// hanging the test.
			Future<Map<InetAddress, String>> lookUp = Executors.newSingleThreadExecutor().submit(
					new ClientConnectionWorkflow.LookupServersTask("Look up", 1));
			Map<InetAddress, String> servers = lookUp.get(60, TimeUnit.SECONDS);
			// Every server found has the empty name, which is how the look-up records a server
			// that never told its name.
			assertEquals(servers.toString(), Collections.singleton(""), new HashSet<String>(servers.values()));
		} finally {
			Preferences.put(RegistryKey.NETWORK_SERVER_TCP_PORT, tcpPort);
			Preferences.put(RegistryKey.NETWORK_SERVER_UDP_PORT, udpPort);
			silent.stop();
		}
	}

	/**
	 * Takes objects off the queue and throws away any of another type until one of the requested
	 * type comes. It fails once 20 seconds pass with nothing received.
	 */
	private static Object poll(Class<?> type) throws InterruptedException {
		for (Object o; (o = received.poll(20, TimeUnit.SECONDS)) != null;) {
			if (type.isInstance(o))
				return o;
		}
		throw new AssertionError("no " + type.getSimpleName() + " received");
	}
}
