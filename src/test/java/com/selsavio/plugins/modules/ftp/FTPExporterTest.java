/*
 * Exports one saved order through FTPExporter to three local servers and checks that the order's
 * number appears in the uploaded out/orders.xml. The servers are plain FTP, FTPS on an
 * implicit-TLS listener that allows only passive data connections, and SFTP on an embedded SSH
 * server. Connection details go into FTPSettings, which each test overwrites before it exports.
 * The SFTP test first checks that an upload to a host missing from the user's known hosts fails
 * and writes nothing, then records the host key and exports again. The shared helper polls for the
 * upload and then closes the exporter's message box with an AWT Robot.
 */
package com.selsavio.plugins.modules.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.model.OrderPeer;
import com.selsavio.util.ftp.FTPTalkException;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FTP export of orders, in the SelsaVio XML form, to an FTP, FTPS or SFTP server on this machine.
 */
public class FTPExporterTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void ordersAreUploadedToTheServer() throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		new File(home, "out").mkdir();
		FtpServer server = LocalFtpServer.start(0, "shipper", "secret", home);
		try {
			// Port 0 was asked for, so the bound port is read from the listener named "default".
			int port = ((DefaultFtpServer) server).getListener("default").getPort();
			FTPSettings.setFTPdata("shipper", "secret", "ftp://127.0.0.1", String.valueOf(port), "out");
			exportOrderAndFindItUploaded(home, 9001);
		} finally {
			server.stop();
		}
	}

	@Test
	public void ordersAreUploadedOverFtpsToAServerThatTakesOnlyProtectedPassiveTransfers() throws Exception {
		File home = Files.createTempDirectory("ftpshome").toFile();
		new File(home, "out").mkdir();
		File keys = new File(home, "keys.jks");
		// Makes an RSA key pair in a new JKS keystore with the running JDK's keytool. Its output
		// goes to a log file so an unread pipe cannot stall it, and exit code 0 is asserted.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-storetype", "JKS", "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret")
				.redirectErrorStream(true).redirectOutput(new File(home, "keytool.log")).start().waitFor());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keys);
		ssl.setKeystorePassword("secret");
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		// With active mode off, only passive data connections are accepted; implicit SSL makes
		// every data connection use TLS.
		data.setActiveEnabled(false);
		data.setImplicitSsl(true);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// A free port is bound; ftps.getPort() reports it once started.
		listener.setPort(0);
		listener.setSslConfiguration(ssl.createSslConfiguration());
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		FtpServer server = LocalFtpServer.start(0, "shipper", "secret", home);
		// a second, FTPS listener of the same server, as behind a firewall that lets only passive data connections through,
		// whose data connections are always protected
		Listener ftps = listener.createListener();
		// Started inside the running server's context, the listener shares that server's user and
		// home folder.
		ftps.start(((DefaultFtpServer) server).getServerContext());
		try {
			FTPSettings.setFTPdata("shipper", "secret", "ftps://127.0.0.1", String.valueOf(ftps.getPort()), "out");
			exportOrderAndFindItUploaded(home, 9002);
		} finally {
			// The extra listener is stopped before the server whose context it uses.
			ftps.stop();
			server.stop();
		}
	}

	@Test
	public void ordersAreUploadedOverSftpOnlyToAKnownHost() throws Exception {
		File home = Files.createTempDirectory("sftphome").toFile();
		new File(home, "out").mkdir();
		SshServer sftp = SshServer.setUpDefaultServer();
		sftp.setHost("127.0.0.1");
		sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sftp.setPasswordAuthenticator((user, password, session) -> "shipper".equals(user) && "secret".equals(password));
		sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		// Roots the SFTP file system at home, so the folder "out" resolves to home/out.
		sftp.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sftp.start();
		try {
			FTPSettings.setFTPdata("shipper", "secret", "sftp://127.0.0.1", String.valueOf(sftp.getPort()), "out");
			try {
				// Uploads directly, without the exporter, to show that an unknown host key makes
				// the transfer throw FTPTalkException.
				new FTPUpload(FTPSettings.getUploadURL("orders.xml")).uploadFileToServer(File.createTempFile("orders", null));
				fail("uploaded to a host of unknown key");
			} catch (FTPTalkException e) {
				// The refused connection must have left the out folder empty.
				assertEquals(0, new File(home, "out").list().length);
			}
			// the user records the server's key in the known hosts, as ssh-keyscan does
			File ssh = new File(System.getProperty("user.home"), ".ssh");
			// mkdir leaves an existing .ssh folder as it is.
			ssh.mkdir();
			Files.write(new File(ssh, "known_hosts").toPath(), ("[127.0.0.1]:" + sftp.getPort() + " "
					+ PublicKeyEntry.toString(sftp.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n")
					.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			exportOrderAndFindItUploaded(home, 9003);
		} finally {
			sftp.stop();
		}
	}

	/**
	 * Exports an order of the number given to the FTP server of the settings, finds the number in
	 * the file uploaded to the out folder of the server's home, and answers the exporter's message
	 * box that tells of the upload.
	 */
	private static void exportOrderAndFindItUploaded(File home, long number) throws Exception {
		Order order = new Order();
		order.addBox(new OrderBox());
		order.setId("F-" + number);
		order.setOrderNumber(DBLong.of(number));
		// saveOrder gives the key that the exporter takes.
		long id = OrderPeer.saveOrder(order);

		// The temporary file is the local copy, and "orders.xml" is the name given to the upload.
		new FTPExporter(MainFrame.getShell()).export(new long[] { id }, File.createTempFile("orders", null),
				"orders.xml", new TrueExportType());

		File uploaded = new File(home, "out/orders.xml");
		// Polls every 200 ms for at most 20 seconds, because the upload ends on another thread.
		for (long end = System.currentTimeMillis() + 20000; !uploaded.isFile() && System.currentTimeMillis() < end; Thread.sleep(200)) {
		}
		// isFile can turn true while the upload is still writing, so the read waits half a second
		// more.
		Thread.sleep(500);
		assertTrue(uploaded.isFile() && new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8).contains("" + number));
		// Enter closes the exporter's message box, so the box must have keyboard focus on a real
		// display.
		Robot robot = new Robot();
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
	}
}
