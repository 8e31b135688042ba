/*
 * Checks key activation against a licence server that refuses keys, started on a free port, with
 * user.home moved to a temporary folder while the class runs. A refused key gives a false status
 * with a message, and a key reset on one handler is gone for any handler made after it.
 */
package com.selsavio.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import licenceserver.RefusingLicenceServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Key entry through the program's key handler, against the licence server's stand-in, which
 * refuses every key.
 */
public class KeyHandlerTest {

	/**
	 * JUnit creates the folder before the class runs and deletes it afterwards; user.home points
	 * at it only in between.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static String userHome;

	@BeforeClass
	public static void startLicenceServer() throws Exception {
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getRoot().getPath());
		// Binding to port 0 lets the system choose a free port, and the socket is closed again so
		// the server can take that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		RefusingLicenceServer.main(new String[] { String.valueOf(port) });
		// Set only after the server has started, with the port it was given.
		System.setProperty("truekey.url", "http://127.0.0.1:" + port);
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void aKeyTheServerDoesNotKnowIsRefused() {
		KeyHandler.KeyStatus status = new KeyHandler().activate("AB12-CD34-EF56-GH78-IJ90");

		assertFalse(status.isTrueKey);
		assertEquals("Invalid key.", status.message);
	}

	@Test
	public void aResetKeyIsGoneAtTheNextStart() {
		KeyHandler entered = new KeyHandler();
		entered.activate("AB12-CD34-EF56-GH78-IJ90");
		// A new handler still sees the key, so activate keeps it beyond the handler that entered
		// it even though the server refused it.
		assertTrue(new KeyHandler().getKey().keyEquals("AB12-CD34-EF56-GH78-IJ90"));

		entered.resetKey();

		KeyHandler next = new KeyHandler();
		assertFalse(next.getKey().isValid());
		assertFalse(next.verifyKey().isTrueKey);
	}

}
