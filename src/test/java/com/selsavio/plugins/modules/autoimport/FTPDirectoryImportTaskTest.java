/*
 * Runs the auto-import plugin against a local FTP server whose home is a temporary folder. The
 * first pair of tests puts a one-order CSV in the server's in folder. They then check that the
 * sample map imports it, copies the file to a destination folder and empties the in folder on the
 * server. The plugin is the one instance registered with the automation manager, and each test
 * reconfigures it, so a setting stays until a later test overwrites it. The last test logs in with
 * a wrong password and answers the login dialog from another thread, then checks that passive mode
 * is still on.
 */
package com.selsavio.plugins.modules.autoimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.Application;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.plugins.ordermaps.OrderMapManager;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.ftp.LocalFtpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Auto Import from an FTP folder: the files are fetched, imported, kept in the destination folder
 * and deleted on the server. The auto-import FTP client connects to the port of the folder's URL, or
 * to the standard FTP port.
 */
public class FTPDirectoryImportTaskTest {

	/**
	 * Runs once for the class: starts the application and installs the sample map, which the
	 * "Sample Map CSV" import type set below depends on.
	 */
	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
		assertTrue(OrderMapManager.getInstance().installMap(
				Application.getSharedApplication().getPath() + "/maps/SampleMap.rsmap"));
	}

	/**
	 * Gives the first registered automation plugin that is an AutoImportPlugin, or null when there
	 * is none, in which case the callers' first setter throws NullPointerException.
	 */
	private static AutoImportPlugin plugin() {
		for (AutomationPlugin each : AutomationManager.getAutomationPlugins())
			if (each instanceof AutoImportPlugin)
				return (AutoImportPlugin) each;
		return null;
	}

	@Test
	public void filesOfTheFtpFolderAreImported() throws Exception {
		// With port 21 the source URL below carries no port, so the client must fall back to the
		// standard FTP port.
		importTheFtpFolder(21);
	}

	@Test
	public void filesOfAnFtpFolderAtAnotherPortAreImported() throws Exception {
		// Port 0 makes the server bind a free port, which the source URL then names explicitly.
		importTheFtpFolder(0);
	}

	/** Imports a file of the folder of an FTP server at the port given, 0 for a free one. */
	private static void importTheFtpFolder(int port) throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		File in = new File(home, "in");
		in.mkdir();
		// The order number follows the port, 9101 for port 21 and 9102 otherwise, so the two tests
		// write orders of different numbers.
		Files.write(new File(in, "orders.csv").toPath(), ("Order Number,Order Date,Ship Name,Ship Company,"
				+ "Ship Address 1,Ship Address 2,Ship City,Ship State,Ship Zip,Ship Country,Ship Phone,Ship Email,"
				+ "Ship Via,Part Number,Description,Quantity,Price,Weight\n"
				+ (port == 21 ? 9101 : 9102) + ",3/14/2024,Ann Lee,,1 Main St,,Paris,TX,75460,US,,,USPS,BALL,Ball,1,4.50,1\n")
				.getBytes(StandardCharsets.UTF_8));
		File destination = Files.createTempDirectory("done").toFile();
		FtpServer server = LocalFtpServer.start(port, "shipper", "secret", home);
		try {
			AutoImportPlugin plugin = plugin();
			plugin.setImportType("Sample Map CSV");
			plugin.setSourceFolder(port == 21 ? "ftp://127.0.0.1/in"
					: "ftp://127.0.0.1:" + ((DefaultFtpServer) server).getListener("default").getPort() + "/in");
			plugin.setDestinationFolder(destination.getPath());
			plugin.setFtpUsername(DBString.of("shipper"));
			plugin.setFtpPassword(DBString.of("secret"));

			// The cast expects an FTP source to yield a SingleImportTask; call runs the whole
			// fetch, import and delete on this thread before returning.
			SingleImportTask task = (SingleImportTask) plugin.getAutoImportConfiguration().createAutoImportTask();
			task.call();

			assertEquals(1, task.getImportedOrdersCount());
			assertTrue(new File(destination, "orders.csv").isFile());
			// An empty in folder shows that the imported file was deleted on the server.
			assertEquals(0, in.list().length);
		} finally {
			// Stopping in finally frees the port even when an assertion fails, so a later test can
			// bind port 21 again.
			server.stop();
		}
	}

	/**
	 * Caps the run at 60 seconds, because call blocks while the login dialog waits for an answer.
	 */
	@Test(timeout = 60000)
	public void theReloginDialogKeepsTheStoredPassiveMode() throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		new File(home, "in").mkdir();
		FtpServer server = LocalFtpServer.start(21, "shipper", "secret", home);
		try {
			AutoImportPlugin plugin = plugin();
			plugin.setImportType("Sample Map CSV");
			plugin.setSourceFolder("ftp://127.0.0.1/in");
			plugin.setFtpUsername(DBString.of("shipper"));
			// The home folder serves as destination here; the in folder is empty, so nothing is
			// imported and only the login matters.
			plugin.setDestinationFolder(home.getPath());
			// The wrong password makes the first login fail, so the relogin dialog shows.
			plugin.setFtpPassword(DBString.of("wrong"));
			plugin.setFtpPassiveMode(DBBoolean.TRUE);
			// The dialog is answered from a separate thread because the call below blocks this one
			// until the dialog closes.
			new Thread() {
				public void run() {
					answerTheLoginDialog("secret");
				}
			}.start();
			plugin.getAutoImportConfiguration().createAutoImportTask().call();

			assertTrue(plugin.getFtpPassiveMode().isTrue());
		} finally {
			server.stop();
		}
	}

	/** Waits for the FTP login dialog, types the password and presses Ok, leaving the rest as shown. */
	private static void answerTheLoginDialog(final String password) {
		// A one-element array lets the anonymous Runnable set the flag, since a captured local
		// must be final.
		final boolean[] done = new boolean[1];
		// Polls the SWT thread without pausing until a shell of the dialog's title appears.
		while (!done[0]) {
			SwtThread.syncExec(new Runnable() {
				public void run() {
					for (Shell shell : SwtThread.getDisplay().getShells())
						if ("Auto-Import FTP login".equals(shell.getText())) {
							for (Control c : shell.getChildren())
								if (c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0)
									((Text) c).setText(password);
							// Takes Ok to be the second child of the shell's last child, so any
							// change to the dialog's layout breaks this lookup.
							Button ok = (Button) ((Composite) shell.getChildren()[shell.getChildren().length - 1]).getChildren()[1];
							ok.notifyListeners(SWT.Selection, null);
							done[0] = true;
						}
				}
			});
		}
	}
}
