/*
 * Runs FedEx's Close SmartPost Ship Day end to end. The class starts the local FedEx web services
 * server and an Apache MINA SSHD SFTP server rooted at a temp folder, and gives the program the
 * SFTP host, port, user and folder through system properties; the password is not among them. The
 * test registers an account with hub 5431, ships two SmartPost orders, and closes the day twice.
 * The first close must be refused for the unknown host key. After the key is added to known_hosts,
 * the second close goes through once the password is typed into the login dialog, and one CSV
 * manifest arrives that lists both orders.
 */
package com.selsavio.fedexsmartpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.CarrierTestSteps;
import com.selsavio.cordage.fedex.FedExAccount;
import com.selsavio.cordage.fedex.FedExShipModule;
import com.selsavio.cordage.fedex.RegisterFedExAccountTask;
import com.selsavio.cordage.fedexsmartpost.SmartPostOrder;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.ui.messageconsole.MessageConsole;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import fedexserver.FedExWebServicesServer;

/**
 * FedEx's Close SmartPost Ship Day: two orders shipped by SmartPost (at the FedEx web services'
 * stand-in), their manifest sent to an SFTP server on this machine (Apache MINA SSHD's) once its
 * host key is among the user's known hosts, the password typed into the program's login dialog.
 */
public class SmartPostDayCloseTest {

	/**
	 * Free-port servers shared by the class and stopped after it.
	 */
	private static HttpServer fedex;
	private static SshServer sftp;
	/**
	 * The SFTP server's root; manifests land in its "manifests" folder.
	 */
	private static File root;

	@BeforeClass
	public static void start() throws Exception {
		fedex = CarrierTestSteps.start(FedExWebServicesServer.start(0), "fedex.url", "/web-services");
		root = Files.createTempDirectory("sftproot").toFile();
		// The folder must exist before upload, since the program is told to write into
		// "manifests".
		new File(root, "manifests").mkdir();
		sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		sftp.setPort(0);
		// The host key is generated on the fly, so no known_hosts file lists it until the test
		// adds it.
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only user "shipper" with password "secret" may log in; the program gets the user from a
		// property and the password from the dialog.
		sftp.setPasswordAuthenticator((user, password, session) -> "shipper".equals(user) && "secret".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Each session sees the temp folder as its root, so "manifests" on the server is
		// root/manifests here.
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sftp.start();
		System.setProperty("fedex.smartpost.sftp.host", "127.0.0.1");
		System.setProperty("fedex.smartpost.sftp.port", String.valueOf(sftp.getPort()));
		System.setProperty("fedex.smartpost.sftp.user", "shipper");
		System.setProperty("fedex.smartpost.sftp.folder", "manifests");
	}

	@AfterClass
	public static void stop() throws Exception {
		sftp.stop();
		fedex.stop(0);
		// Clears the SFTP properties so later tests don't reach this stopped server.
		for (String name : new String[] { "host", "port", "user", "folder" })
			System.clearProperty("fedex.smartpost.sftp." + name);
	}

	@Test
	public void manifestOfTheShippedOrdersArrives() throws Exception {
		FedExShipModule module = FedExShipModule.getInstance();
		FedExAccount account = module.createEmptyAccount();
		account.setAccountNumber("510087200");
		account.getAddress().updateFrom(CarrierTestSteps.address("Ship Room", "1 Main St", "Columbus", "OH", "43215", "6145550100"));
		new RegisterFedExAccountTask(account).call();
		try {
			// The hub id is written into every manifest row checked below.
			account.setSmartPostHubId("5431");
			account.activate();
			long[] ids = new long[2];
			for (int i = 0; i < 2; i++) {
				// The two orders weigh 1 and 2 lbs and get ids SMARTPOST-0 and SMARTPOST-1.
				Order order = CarrierTestSteps.order(FedExShipModule.SHIP_VIA_SMART_POST, "FedEx SmartPost", DBWeight.of(1 + i, DBWeight.Unit.LBS), "6145550100");
				order.setId("SMARTPOST-" + i);
				ids[i] = CarrierTestSteps.ship(order);
			}

			// a server of unknown host key is refused before the login
			MessageConsole.initTestMode();
			module.closeSmartPostShipDay();
			// Waits up to 30 seconds, in 200 ms steps, for any message to be shown.
			for (long end = System.currentTimeMillis() + 30000; MessageConsole.lastMessageDisplayed == null; Thread.sleep(200))
				assertTrue("the refusal", System.currentTimeMillis() < end);
			assertTrue(MessageConsole.lastMessageDisplayed, MessageConsole.lastMessageDisplayed.contains("reject HostKey"));
			// the user records the server's key in the known hosts, as ssh-keyscan does
			File ssh = new File(System.getProperty("user.home"), ".ssh");
			ssh.mkdir();
			// A non-default port makes the known_hosts entry take the "[host]:port key" form; the
			// file is created if missing and appended to otherwise.
			Files.write(new File(ssh, "known_hosts").toPath(), ("[127.0.0.1]:" + sftp.getPort() + " "
					+ PublicKeyEntry.toString(sftp.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n")
					.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			module.closeSmartPostShipDay();
			// Blocks until the login dialog has been answered, so the manifest can be uploaded.
			answerLogin("secret");
			File[] sent = new File(root, "manifests").listFiles();
			// Polls the upload folder for up to 30 seconds, stopping at the first file found.
			for (long end = System.currentTimeMillis() + 30000; sent.length == 0 && System.currentTimeMillis() < end; Thread.sleep(200))
				sent = new File(root, "manifests").listFiles();
			assertEquals("one manifest", 1, sent.length);
			// The file is named after its manifest id, plus ".csv".
			String manifestId = sent[0].getName().replace(".csv", "");
			// the orders are marked as sent once the day is closed at FedEx
			for (long id : ids)
				for (long end = System.currentTimeMillis() + 30000; !manifestId.equals(OrderBuffer.getInstance().getOrderByPK(id).getCustom(SmartPostOrder.MANIFEST_ID)); Thread.sleep(200))
					assertTrue("order marked as sent", System.currentTimeMillis() < end);
			String manifest = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
			// The manifest uses CRLF line ends, starting with this header.
			assertTrue(manifest, manifest.startsWith("ManifestId,HubId,Order,TrackingNumber,Zip\r\n"));
			for (int i = 0; i < 2; i++)
				assertTrue(manifest, manifest.contains(manifestId + ",5431,SMARTPOST-" + i + ","
						+ OrderBuffer.getInstance().getOrderByPK(ids[i]).getBoxes()[0].getTrackingNumber() + ",45402\r\n"));
		} finally {
			MessageConsole.dummyMode = false;
			// the other FedEx tests ship with their own account
			account.removeItselfFromModule();
		}
	}

	/** Types the password into the program's SFTP login dialog once it opens and presses OK. */
	private static void answerLogin(final String password) throws InterruptedException {
		// A one-element array lets the runnable on the UI thread report back to this thread.
		final boolean[] answered = { false };
		// Each try runs on the SWT thread; the loop fails after 30 seconds without a dialog.
		for (long end = System.currentTimeMillis() + 30000; !answered[0]; Thread.sleep(200)) {
			assertTrue("the SFTP login dialog", System.currentTimeMillis() < end);
			SwtThread.syncExec(new Runnable() {
				public void run() {
					for (Shell shell : SwtThread.getDisplay().getShells()) {
						if (shell.isDisposed() || !shell.getText().startsWith("Log in to shipper@127.0.0.1"))
							continue;
						// Only direct children are searched, and every Text among them gets the
						// password.
						for (Control child : shell.getChildren())
							if (child instanceof Text)
								((Text) child).setText(password);
						shell.getDefaultButton().notifyListeners(SWT.Selection, null);
						answered[0] = true;
					}
				}
			});
		}
	}
}
