/*
 * Checks two start modes. The first runs inside this program: it parses arguments, exports the
 * providers and reads private fields by reflection to see the address reach the connection
 * workflow, then puts server mode back. The second starts a separate Java process in headless mode
 * against a licence server that refuses, and waits for that process's log to show it reached the
 * licence check.
 */
package com.selsavio.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.network.ClientConnectionWorkflow;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import licenceserver.RefusingLicenceServer;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start's modes: --server takes the address after it for the connection workflow and turns
 * client mode on; --headless starts without SWT as far as the licence check.
 */
public class ModesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void serverFlagHandsTheAddressToTheConnectionWorkflowInClientMode() throws Exception {
		Application application = Application.getSharedApplication();
		// Both fields are private, hence setAccessible: given is the address parsed from the
		// arguments, and override is the field the workflow holds once exportProviders has run.
		Field given = Application.class.getDeclaredField("serverHostOverride");
		Field override = ClientConnectionWorkflow.class.getDeclaredField("serverHostOverride");
		given.setAccessible(true);
		override.setAccessible(true);
		try {
			// checkEarlyArgs removes --server and the value after it, so the assertion on rest
			// expects the other two arguments in their order, orders.rsmod then last.
			String[] rest = Application.checkEarlyArgs(new String[] { "orders.rsmod", "--server", "127.0.0.1", "last" });
			assertTrue("client mode", Application.isClient());
			// The export runs with server mode back on, and the assertion below shows the address
			// still reaches the workflow.
			Application.setServer(true);
			Application.exportProviders(application);
			assertEquals("127.0.0.1", override.get(ClientConnectionWorkflow.getInstance()));
			assertEquals(Arrays.asList("orders.rsmod", "last"), Arrays.asList(rest));
		} finally {
			// the other tests of this run go on in server mode without an address
			Application.setServer(true);
			// Clearing both fields in finally keeps the address from reaching later tests,
			// whichever assertion failed.
			given.set(application, null);
			ClientConnectionWorkflow.getInstance().setServerHostOverride(null);
		}
	}

	@Test
	public void headlessStartReachesTheLicenceCheckWithoutSwt() throws Exception {
		// Binding port 0 lets the system pick a free port, and the socket is closed so the licence
		// server can take that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		RefusingLicenceServer.main(new String[] { String.valueOf(port) });
		File out = new File(folder.getRoot(), "start.log");
		// a program of its own, since headless mode in this one would stop its SWT
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-Duser.home=" + folder.getRoot(), "-Dtruekey.url=http://127.0.0.1:" + port,
				"-cp", System.getProperty("java.class.path"), Application.class.getName(), "--headless")
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			String log = "";
			long deadline = System.currentTimeMillis() + 60000;
			// Waiting stops when the line appears, when the process exits, or after 60 000 ms. The
			// log is reread whole on each pass, so the assertion prints all of it on failure.
			while (!log.contains("Communicating with SelsaVio...") && p.isAlive() && System.currentTimeMillis() < deadline) {
				Thread.sleep(200);
				log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
			}
			assertTrue(log, log.contains("Communicating with SelsaVio..."));
		} finally {
			// The process is killed whether or not the line appeared, and waitFor lets it end
			// before the temporary folder is removed.
			p.destroyForcibly().waitFor();
		}
	}
}
