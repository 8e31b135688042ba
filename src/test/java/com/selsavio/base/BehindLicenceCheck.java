package com.selsavio.base;

import com.selsavio.config.RS7Preferences;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.insurance.InsuranceTypeProviders;
import com.selsavio.cordage.lcos.LcosProvider;
import com.selsavio.cordage.model.ContainerBufferProvider;
import com.selsavio.cordage.model.OrderPeerProvider;
import com.selsavio.cordage.printing.JasperReportsTemplateHandler;
import com.selsavio.cordage.shipping.ShipHandlerProvider;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.RsProvider;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.DBUpdater;
import com.selsavio.db.Database;
import com.selsavio.db.lcos.LargeCustomObjectStorage;
import com.selsavio.db.lcos.LocalFileLcosFs;
import com.selsavio.db.lcos.NetworkedLcos;
import com.selsavio.jyinterface.Jyb;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.DatabaseOrderCollection;
import com.selsavio.orders.OrderIssueScanListener;
import com.selsavio.plugins.PluginManager;
import com.selsavio.registration.KeyHandler;
import com.selsavio.shipping.LastShippedOrders;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.updater.Updater;
import com.selsavio.util.Native;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;

/**
 * Starts the program behind the licence check as Application.sharedMain does: the licence key
 * handler in its test mode, the providers filled with the program's classes, the database server
 * started and brought to the newest schema, the modules loaded and the main window open.
 */
public class BehindLicenceCheck {

	private static boolean started;

	/**
	 * Starts the program once for all tests of this run, in a new home folder, with its own
	 * database server on a free port.
	 */
	public static synchronized void start() throws Exception {
		// The flag is set before the work, so a start that throws is never retried. Later calls
		// return at once.
		if (started)
			return;
		started = true;
		// Set before any start-up step, so all preferences and data go into the temporary folder.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		KeyHandler.getInstance().initTestMode();
		// Registered early so the database server is stopped at exit even if a later step throws.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				shutDownDatabase();
			}
		});
		Application application = Application.getSharedApplication();
		Application.setLibraryFolder(Application.getLibraryFolder());

		// the providers, as sharedMain fills them
		Application.exportProviders(application);
		final PluginManager pm = PluginManager.getInstance();
		// Port 0 gets a free port. It is released at once so the database server can bind it.
		ServerSocket socket = new ServerSocket(0);
		Preferences.put(RegistryKey.DATABASE_PORT, socket.getLocalPort());
		socket.close();
		// Creates the SWT thread that the syncExec calls below rely on.
		SwtThread.getInstance();

		Jyb.getInstance();
		Updater.getInstance().checkForAndPerformUpdates();
		RS7Preferences.getInstance().setAutoSave(true);
		NetworkedLcos.enableServerMode();
		LcosProvider.getInstance().setObjectStorage(LargeCustomObjectStorage.install(
				new LocalFileLcosFs(application.getFilesDbFolder())));

		// the database
		Connection c = Database.getInstance().getConnection();
		// Opened only for the side effects of getting a connection, then closed at once.
		c.close();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				WindowManager.getInstance();
			}
		});
		// The schema is brought up to date before the buffers and peers below are set.
		DBUpdater.getInstance().update();
		ContainerBufferProvider.getInstance().setContainerBuffer(ContainerBuffer.getInstance());
		OrderBufferProvider.getInstance().setOrderBuffer(OrderBuffer.getInstance());
		OrderPeerProvider.getInstance().setOrderPeer(OrderPeer.getInstance());
		DatabaseOrderCollection.simpleDataVerification();
		Rs.getInstance().load();
		RsProvider.getInstance().setRs(Rs.getInstance());
		HeaderMessages.getInstance();
		InsuranceTypeProviders.getInstance();

		// plugins and forms
		pm.loadPlugins();
		ShipHandlerProvider.getInstance().setShipHandler(ShipHandler.getInstance());
		pm.initializePlugins();
		String[] forms = JasperReportsTemplateHandler.getInstance().getAvailableForms();
		// A stored form style that is not among the available forms is replaced by the first one.
		// At least one form must be available.
		if (!CoreUtil.stringMatch((String) Preferences.getInstance().getValue(RegistryKey.SETTINGS_FORM_STYLE), forms))
			Preferences.put(RegistryKey.SETTINGS_FORM_STYLE, forms[0]);

		// the main window
		SwtThread.syncExec(new Runnable() {
			public void run() {
				MainFrame.getInstance().initFrame();
				WindowManager.getInstance().restoreWindows();
				MainFrame.getShell().setActive();
			}
		});
		OrderIssueScanListener.getInstance();
		Rs.getInstance().setLastShippedOrders(new LastShippedOrders());
	}

	private static void shutDownDatabase() {
		try {
			Database.shutdown();
		} finally {
			// a server that outlived a failed shutdown is stopped through its pid file
			File pid = new File(Native.getWriteableDataFolder(), "db_runtime/mysqld.pid");
			try {
				// The pid is the file's trimmed text. waitFor makes the hook wait until kill has
				// finished.
				if (pid.exists())
					new ProcessBuilder("kill", new String(Files.readAllBytes(pid.toPath())).trim()).start().waitFor();
			} catch (Exception e) {
				// Printed, not thrown, so the shutdown hook always completes.
				e.printStackTrace();
			}
		}
	}
}
