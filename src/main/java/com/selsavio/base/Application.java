/*
 * Starts, runs and shuts down the desktop shipping program through one lazily created instance
 * that extends CoreApplication. sharedMain applies early flags and hands the program's
 * implementations to the core through providers. It then runs startup work as BackgroundTasks and
 * joins them with finish() where a later step needs them: the database and the Jython task before
 * the database update, and the integrity check before plugins load. The stage field moves from
 * EARLY_STARTUP through STARTUP and SHOWTIME to SHUTDOWN, and doQuit and inShutDownState test it.
 * Shutdown posts termination notifications, waits for registered tasks, deinitializes plugins,
 * saves settings and stops the database before exiting. Static accessors read and write flags such
 * as server, headless and developer on the shared instance, and path helpers resolve the library
 * folder from a saved XML file or a default.
 */
package com.selsavio.base;

import com.mashape.unirest.http.Unirest;
import com.selsavio.autoimport.AutoImportConfiguration;
import com.selsavio.config.RS7Preferences;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.CoreApplication;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.PreferencesProvider;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.ItemDataListProvider;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.email.EmailSendActionFactoryProvider;
import com.selsavio.cordage.endicia.EndiciaAccountTypeFactoryProvider;
import com.selsavio.cordage.endicia.EndiciaInspectorManagerFactoryProvider;
import com.selsavio.cordage.endicia.EndiciaPluginUIFactoryProvider;
import com.selsavio.cordage.endicia.EndiciaShippingModuleUIFactoryProvider;
import com.selsavio.cordage.express1.Express1AccountTypeFactoryProvider;
import com.selsavio.cordage.fedex.FedExAccountTypeFactoryProvider;
import com.selsavio.cordage.fedexsmartpost.FedExSmartpostOrdersManagerProvider;
import com.selsavio.cordage.fedexsmartpost.sftp.PromptKeyboardInteractiveHandlerProvider;
import com.selsavio.cordage.flaterateselect.Express1FlatRateSelectHandlerProvider;
import com.selsavio.cordage.insurance.InsuranceTypeProviders;
import com.selsavio.cordage.lcos.LcosProvider;
import com.selsavio.cordage.lcos.ObjectStorage;
import com.selsavio.cordage.logging.RSLogger;
import com.selsavio.cordage.model.ContainerBufferProvider;
import com.selsavio.cordage.model.ModelServiceProvider;
import com.selsavio.cordage.model.OrderPeerProvider;
import com.selsavio.cordage.model.StatisticsPeerProvider;
import com.selsavio.cordage.network.NetworkManagerProvider;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.odbc.OdbcSourceFactoryProvider;
import com.selsavio.cordage.plugins.DefaultPluginUIFactoryProvider;
import com.selsavio.cordage.plugins.DefaultShippingModuleUIFactoryProvider;
import com.selsavio.cordage.plugins.MetaPlugin;
import com.selsavio.cordage.plugins.ModuleProgramInterfaceProvider;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.PluginManagerProvider;
import com.selsavio.cordage.plugins.automation.AutomationRuleManager;
import com.selsavio.cordage.printing.JasperImageRecoder;
import com.selsavio.cordage.printing.JasperReportsTemplateHandler;
import com.selsavio.cordage.printing.PrintJobThreadFactoryProvider;
import com.selsavio.cordage.readycloud.ReadyCloudApiClient;
import com.selsavio.cordage.registration.KeyHandlerProvider;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountTypeImageManagerFactoryProvider;
import com.selsavio.cordage.registration.truekey.TrueKeyService;
import com.selsavio.cordage.shipping.ShipHandlerProvider;
import com.selsavio.cordage.stamps.StampsAccountTypeFactoryProvider;
import com.selsavio.cordage.transactions.CustomerNumberTransactionNumberFactoryProvider;
import com.selsavio.cordage.transactions.TransactionNumberGeneratorFactoryProvider;
import com.selsavio.cordage.upsonline.UPSAccountTypeFactoryProvider;
import com.selsavio.cordage.upsonline.UPSPluginUIFactoryProvider;
import com.selsavio.cordage.upsonline.UPSShippingModuleUIFactoryProvider;
import com.selsavio.cordage.usps.USPSAccountTypeFactoryProvider;
import com.selsavio.cordage.usps.UspsWarningForPostageShipmentsFactoryProvider;
import com.selsavio.cordage.util.ActivityDisplayTaskProgressProvider;
import com.selsavio.cordage.util.BackgroundThreadProvider;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.LinkHandlerProvider;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.cordage.util.RsProvider;
import com.selsavio.cordage.util.SFeedbackMessangerProvider;
import com.selsavio.cordage.util.SProgressDialogFactoryProvider;
import com.selsavio.cordage.util.ScaleReadout;
import com.selsavio.cordage.util.TaskProgressHandlerFactoryProvider;
import com.selsavio.cordage.util.VoidConfirmationHandlerProvider;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.data.ItemDataList;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.DBUpdater;
import com.selsavio.db.Database;
import com.selsavio.db.DatabaseMySqlLocal;
import com.selsavio.db.LegacyMysqlOnVistaException;
import com.selsavio.db.backup.DatabaseBackuper;
import com.selsavio.db.lcos.LargeCustomObjectStorage;
import com.selsavio.db.lcos.LcosDaemon;
import com.selsavio.db.lcos.LocalFileLcosFs;
import com.selsavio.db.lcos.NetworkedLcos;
import com.selsavio.db.relocationwizard.RelocationModel;
import com.selsavio.email.EmailSendActionFactoryImpl;
import com.selsavio.endicia.EndiciaPluginUIFactory;
import com.selsavio.endicia.Rs7EndiciaAccountTypeFactory;
import com.selsavio.endicia.Rs7EndiciaInspectorManagerFactory;
import com.selsavio.endicia.Rs7EndiciaShippingModuleUIFactory;
import com.selsavio.express1.Rs7Express1AccountTypeFactory;
import com.selsavio.fedex.Rs7FedExAccountTypeFactory;
import com.selsavio.fedexsmartpost.RS7FedExSmartpostOrdersManager;
import com.selsavio.fedexsmartpost.RS7PromptKeyboardInteractiveHandler;
import com.selsavio.flatrateselect.Express1FlatRateDialog;
import com.selsavio.jyinterface.Jyb;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.model.StatisticsPeer;
import com.selsavio.network.ClientConnectionWorkflow;
import com.selsavio.network.NetworkClient;
import com.selsavio.network.NetworkManager;
import com.selsavio.network.NetworkNotificationCenter;
import com.selsavio.network.NetworkServer;
import com.selsavio.odbc.OpenlinkOdbcSourceFactory;
import com.selsavio.orders.DatabaseOrderCollection;
import com.selsavio.orders.OrderIssueScanListener;
import com.selsavio.orders.OrderRelationService;
import com.selsavio.plugins.ModuleProgramInterface;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.RS7DefaultPluginUIFactory;
import com.selsavio.plugins.RS7DefaultShippingModuleUIFactory;
import com.selsavio.plugins.scripting.RecipeManager;
import com.selsavio.printing.RS7PrintJobThreadFactory;
import com.selsavio.readycloud.ReadyCloudAPI;
import com.selsavio.readycloud.ReadyCloudActivatePage;
import com.selsavio.readycloud.ReadyCloudRestoreDialogController;
import com.selsavio.readycloud.ReadyCloudUtils;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.LicenseCheck;
import com.selsavio.registration.accounts.RS7AccountTypeImageManagerFactory;
import com.selsavio.registration.activationwizard.AccountsPage;
import com.selsavio.registration.activationwizard.ActivationWizardWindowController;
import com.selsavio.registration.activationwizard.ShipFromPage;
import com.selsavio.registration.truekey.TrueKeySync;
import com.selsavio.shipping.LastShippedOrders;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.shipsurance.ui.ShipsuranceVoidConfirmationHandler;
import com.selsavio.stamps.Rs7StampsAccountTypeFactory;
import com.selsavio.transactions.CustomerNumberTransactionNumberFactory;
import com.selsavio.transactions.RS7TransactionNumberGeneratorFactory;
import com.selsavio.ui.DeveloperMenuController;
import com.selsavio.ui.SplashWindow;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;
import com.selsavio.ui.messageconsole.CoreLinkHandler;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.network.NetworkNodeColorManager;
import com.selsavio.ui.plugins.PluginsController;
import com.selsavio.updater.Updater;
import com.selsavio.upsonline.Rs7UPSAccountTypeFactory;
import com.selsavio.upsonline.Rs7UPSShippingModuleUIFactory;
import com.selsavio.upsonline.UPSPluginUIFactory;
import com.selsavio.usps.RS7UspsWarningForPostageShipmentsFactory;
import com.selsavio.usps.Rs7USPSAccountTypeFactory;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;
import com.selsavio.util.TaskProgressDialogFactory;
import com.selsavio.util.gui.Rs7SProgressDialogFactory;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.SStandardFeedbackMessanger;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Security;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.axis.AxisProperties;
import org.apache.axis.components.net.JSSESocketFactoryWithRC4Support;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only getSharedApplication creates an instance, since the constructor is private; most static
 * accessors reach their fields through that shared instance.
 */
public class
	Application
extends
	CoreApplication
{
/* def */
	public enum Stage
	{
		/**
		 * Starting value of the stage field; it stays here until the window manager startup task
		 * has been joined in sharedMain.
		 */
		EARLY_STARTUP,
		/**
		 * Set once the window manager task is joined, before the database verification is awaited
		 * and plugins load.
		 */
		STARTUP,
		/**
		 * Set near the end of sharedMain, after the main window is restored and before the hourly
		 * timer is scheduled.
		 */
		SHOWTIME,
		/**
		 * Set by the shutdown task in doQuit; doQuit and inShutDownState test for it, and the
		 * database startup task uses inShutDownState to stop early.
		 */
		SHUTDOWN,
	}

/* interface */
	/**
	 * A Runnable that shows an error dialog and keeps the dialog's result.
	 */
	private interface
		ErrorDialogRunnable
	extends
		Runnable
	{
		/**
		 * Returns the button the dialog was closed with.
		 */
		public int getResult();
	}

/* static */
	public static final String DataStorageWillTerminateNotification = "DataStorageWillTerminateNotification";
	/**
	 * Posted through NotificationCenter by the shutdown task with a null object, right before
	 * DataStorageWillTerminateNotification.
	 */
	public static final String ProgramWillTerminateNotification = "ProgramWillTerminateNotification";

/* static private */
	private static Logger log  = Logger.getLogger( Application.class );
	/**
	 * Logger named trace that receives the startup and shutdown progress lines, kept apart from
	 * the class logger.
	 */
	private static Logger trace  = Logger.getLogger( "trace" );
	/**
	 * Name of the XML properties file in the preferences folder that records a chosen library
	 * folder; getLibraryFolderPreference reads it and setLibraryFolderPreference writes it.
	 */
	private static final String libraryLocationPropertyFile = "library_location.xml";
	private static final String libraryFolderPropertyName = "libraryFolder";
	/**
	 * Set lazily by getSharedApplication and cleared by destroy; most static accessors go through
	 * it.
	 */
	@Nullable
	private static Application instance;

/* property Overrides */
	@Override
	public boolean developerKeepJasperPages()
	{
		// Reads the keepPages flag of the developer menu controller's instance.
		return DeveloperMenuController.getInstance().keepPages;
	}

/* property public */
	public String getBasePath()
	{
		return BASE_PATH;
	}

	/**
	 * Replaces the value getPath returns; setting null makes getPath compute it again from
	 * findApplicationPath.
	 */
	public void setBasePath( String basePath )
	{
		BASE_PATH = basePath;
	}

	/**
	 * Total milliseconds the shutdown task waits for the order buffer to stop being dirty.
	 */
	public static int getShutdownTimeout()
	{
		return SHUTDOWN_TIMEOUT;
	}


	public Stage getStage()
	{
		return stage;
	}

	/**
	 * Only sharedMain and the shutdown task in doQuit change the stage.
	 */
	private void setStage( Stage stage )
	{
		this.stage = stage;
	}

	/**
	 * Turned on by the --dev flag in checkEarlyArgs.
	 */
	static public boolean isDeveloper()
	{
		return getSharedApplication().developer;
	}

	public boolean isDeveloperFlagOn()
	{
		return isDeveloper();
	}

	public static void setDeveloper( boolean developer	)
	{
		getSharedApplication().developer = developer;
	}

	public static boolean isOfflineMode()
	{
		return getSharedApplication().offlineMode;
	}

	public static void setOfflineMode( boolean offlineMode	)
	{
		getSharedApplication().offlineMode = offlineMode;
	}

	public static List<AutoImportConfiguration> getAutoImportConfigurations()
	{
		return getSharedApplication().autoImportConfigurations;
	}

	public static void setAutoImportConfigurations( List<AutoImportConfiguration> autoImportConfigurations	)
	{
		getSharedApplication().autoImportConfigurations = autoImportConfigurations;
	}

	/**
	 * Tasks that waitForShutdownTasks waits on during doQuit; the default list is a Vector, so
	 * threads can add to it while shutdown copies it.
	 */
	public static List<Task> getWaitForShutdown()
	{
		return getSharedApplication().waitForShutdown;
	}

	public static void setWaitForShutdown( List<Task> waitForShutdown	)
	{
		getSharedApplication().waitForShutdown = waitForShutdown;
	}

	@NotNull
	public static String getLibraryLocationPropertyFile()
	{
		return libraryLocationPropertyFile;
	}

	@NotNull
	public static String getLibraryFolderPropertyName()
	{
		return libraryFolderPropertyName;
	}


	/**
	 * Creates the backuper lazily; the second null check inside the lock on the instance keeps two
	 * threads from each making one.
	 */
	public static DatabaseBackuper getOnStartupDatabaseBackuper()
	{
		// Called only so that instance is set before it is read directly below.
		getSharedApplication();
		if( (instance.onStartupDatabaseBackuper == null) )
			synchronized (instance ) {
				if( instance.onStartupDatabaseBackuper == null )
					instance.onStartupDatabaseBackuper = new DatabaseBackuper();
			}
		return instance.onStartupDatabaseBackuper;
	}

	public static void setOnStartupDatabaseBackuper( DatabaseBackuper onStartupDatabaseBackuper	)
	{
		getSharedApplication().onStartupDatabaseBackuper = onStartupDatabaseBackuper;
	}

	/**
	 * Initializes logging from log.properties in the writeable data folder.
	 * <p/>
	 * <p> Exits the program if logging can't be set up.
	 */
	public static void initLogging()
	{
		// Reads log.properties from the writeable data folder and writes logs to the log folder;
		// an IOException here ends the program with code 1, since nothing could be logged.
		try {
			RSLogger.initLogging(Paths.get(Native.getWriteableDataFolder(), "log.properties"), Application.getLogPath());
		} catch (IOException e) {
			System.err.println("Unable to set up logging: " + e);
			exit(1);
		}
	}

	/**
	 * Logging is set up first so the trace lines in sharedMain have somewhere to go.
	 */
	public static void main(String[] args) {
		initLogging();
		sharedMain(args);
	}

	/**
	 * Starts up the application
	 * @param args command line arguments
	 */
	public static void
		sharedMain(@NotNull String[] args)
	{
		// Start time that CoreUtil.multiTock uses once startup finishes, to log how long it took.
		final long startedAt = System.currentTimeMillis(); //used for timing

		final Application application = getSharedApplication();

		trace.info( "ReadyShipper " + getVersionString() + " starting from " + application.BASE_PATH + "..." );
		trace.info(getLogPath());
		trace.info("Numeric Version: " + getSharedApplication().getNumericVersion());
		trace.info( "Arguments: " + Debug.dump( (Object[])args ) );

		trace.info( "java.version: " + java.lang.System.getProperty("java.version") + " " + java.lang.System.getProperty("java.home") );

		// Logs the physical memory size in gigabytes.
		logMemory();

		// Flags such as --server, --client, --headless, --dev and --enableRC4Cipher are applied
		// and removed here, before anything reads the server or headless flags; what remains goes
		// to checkArgs.
		args = checkEarlyArgs( args );

		ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();
		// Only a URLClassLoader (the system class loader up to Java 8) lists its classpath entries.
		URL[] urls = sysClassLoader instanceof URLClassLoader ? ((URLClassLoader)sysClassLoader).getURLs() : new URL[0];
		// Writes each classpath entry to the trace log; when the system loader is not a
		// URLClassLoader the array is empty and nothing is logged.
		for( URL url : urls ) {
			trace.info(url.getFile());
		}

		// Resolves the library folder once, from the saved preference or the default, and stores
		// it so later calls don't read the file again.
		setLibraryFolder( getLibraryFolder() );

		// Providers must be set before any core code looks them up, including the plugin manager
		// fetched on the next line.
		exportProviders( application );
		final PluginManager pm = PluginManager.getInstance();

		// The SWT thread is started only when there is a display to use.
		if( !isHeadless() )
			SwtThread.getInstance();

		// Routes uncaught exceptions from every thread to ExceptionMonitor.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionMonitor());

		// The splash counts ten progress steps; each SplashWindow.progress call below moves it one
		// step.
		SplashWindow.showTrueSplash( 10 /* steps */ );
		SplashWindow.setTaskDescription( "Initializing application..." );

		/* Logging */
		new BackgroundTask( "Log Drive Space" ) {
			@Override
			@Nullable
			public Object call() throws Exception {
				// Runs on its own task so measuring disk space doesn't hold up startup.
				logDiskSpace();
				return null;
			}
		}.start();

		String version = System.getProperty("java.version");
		// isJavaVersion passes any version string it can't parse, so only a parsable version older
		// than 1.5.0_16 fails this check.
		if( ! isJavaVersion(version, 1, 5, 0, 16) ) {
			log.error("Java 1.5.0 or above required.");
			if( !isHeadless() ) {
				SStandardDialog dialog = new SStandardDialog( "Java Update Required",
					"ReadyShipper requires Java version 1.5.0 update 16 or greater. Check that you have the latest updates. Continue anyhow?",
					SStandardDialog.Icon.WARNING, SStandardDialog.Options.YES_NO, true  );

				// Blocks until the user answers; No ends the program, Yes carries on with the
				// older runtime.
				dialog.open();
				int opt = dialog.getReturnValue();
				if( opt == SWT.NO )
					errorOut();
			}
			else
				errorOut();
		}

		/* Jython */
		BackgroundTask initJython = new BackgroundTask( "Initialize Jython" ) {
			// This task is joined before the database update, since that step needs it finished.
			public Object call() throws Exception {
				Jyb.getInstance();
				SplashWindow.progress();
				return null;
			}
		}.setOnFinishCallback(new Runnable(){
			// Runs after the Jython task finishes and is never joined; the later automation rule
			// task calls getOrderUtil itself.
			public void run() {
				new BackgroundTask( "Initialize OrderUtil" ) {
					@Override
					@Nullable
					public Object call() throws Exception {
						Jyb.getInstance().getOrderUtil();
						SplashWindow.progress();
						return null;
					}
				}.start();
			}
		} ).start();

		//checking commandline arguments to see if it's being run externally
		checkArgs(args);

		//performing auto update
		Updater.getInstance().checkForAndPerformUpdates();

		//turning on auto save
		RS7Preferences.getInstance().setAutoSave(true);

		// Sets JVM-wide SOCKS properties from the preference before any network call below.
		setupSocksProxy();

		//setting up the AgentName for unirest.io
		Unirest.setDefaultHeader("User-Agent", ReadyCloudAPI.getUnirestUserAgent());

		/* Activation / Startup */
		SplashWindow.setTaskDescription( "Communicating with SelsaVio..." );
		// The key handler must be set before LicenseCheck runs; its key is read again below to
		// name the app and to sync accounts.
		KeyHandlerProvider.getInstance().setKeyHandler( KeyHandler.getInstance() );
		LicenseCheck.getInstance().run();
		NetworkManagerProvider.getInstance().setNetworkManager( NetworkManager.getSharedNetworkManager() );

		//if ReadyCloud is enabled and the BackgroundTask for startup has not run, then start it
		BackgroundTask initTask = ReadyCloudAPI.getInstance().getInitTask();
		// didRun keeps the same init task from being started a second time if something already
		// started it.
		if(Preferences.getInstance().isReadyCloudEnabled() && !initTask.didRun) {
			initTask.start();
		}

		/* UI */
		// Rename application
		if( !isHeadless() )
			Display.setAppName( "ReadyShipper " + KeyHandler.getInstance().getKey().program.editionName );
		SplashWindow.progress();

		/* UI Extensions */
		if( !isHeadless() )
			NetworkNodeColorManager.getInstance();

		/* Client */
		if( Application.isClient() ) {
			SplashWindow.setTaskDescription( "Connecting to server..." );
			// Exits only when the result is set and false; an unset result lets startup go on.
			DBBoolean connected = ClientConnectionWorkflow.getInstance().connect();
			if( connected.isSet() && connected.isFalse() )
				exit( 1 );
		}

		/* Databases */
		LcosProvider.getInstance().setObjectStorage( createDefaultLargeCustomObjectStorage() );

		// Started now and joined later with finish, so the scale, printer and window manager tasks
		// run alongside it.
		BackgroundTask dbInit = new BackgroundTask( "Initialize Database" ) {
			public Object call() {
				// The shutdown stage is checked before and after the relocation wizard, so a quit
				// chosen during the wizard skips the connection test.
				if( inShutDownState() )
					return null;
				if( isServer() && Native.isWindowsVistaOrAbove() ) {
					new RelocationModel().runWizardIfRelocationNeeded();
				}
				if( inShutDownState() )
					return null;

				try {
					// Opens and closes one connection only to prove the database is reachable.
					Connection c = Database.getInstance().getConnection();
					c.close();
				} catch( LegacyMysqlOnVistaException ex ) {
					log.error(ex, ex);
					String message = ex.getMessage();
					// On Mac the message is shown as is; elsewhere it is wrapped at 60 columns.
					Application.getSharedApplication().displayErrorDialog( CoreUtil.isMac() ? message : SUtility.wordWrap( message, 60 ), true );
					Database.shutdown();
					Application.exit( 1 );
				} catch( SQLException e ) {
					log.error(e, e);
					// Server users are pointed at disk space, antivirus and, on Vista or later,
					// admin rights; clients are pointed at the server and the database port it is
					// expected on.
					String message = "There was a problem with establishing the database connection. ";
					if( isServer() ) {
						message += "Verify your available harddrive space. Check that your antivirus " +
						           "software does not interfere with ReadyShipper.";
						if( Native.isWindowsVistaOrAbove() ) {
							message += " Try running ReadyShipper as administrator.";
						}
					} else {
						message += "Verify that the server is running and that no firewall is blocking " +
						           "connections to port " + NetworkClient.getSharedNetworkClient().getServerDatabasePort() + ".";
					}
					Application.getSharedApplication().displayErrorDialog( CoreUtil.isMac() ? message : SUtility.wordWrap( message, 60 ), true );
					Database.shutdown();
					Application.exit( 1 );
				}
				return null;
			}
		}.start();

		// Warms up the scale readout in the background; nothing joins this task.
		new BackgroundTask( "Init Scale" ) {
			public Object call() {
				ScaleReadout.warmup();
				return null;
			}
		}.start();

		/* Find printer */
		new BackgroundTask( "Detect Printer" ) {
			@Override
			public Object call() throws Exception {
				try {
					// A missing print setup or service surfaces as a NullPointerException, which
					// is logged as no default printer.
					trace.info( "Default Printer: " + Preferences.getInstance().getPrintSetup().getService().getName() );
				} catch (NullPointerException e) {
					trace.info( "No default printer detected." );
				}
				SplashWindow.progress();
				return null;
			}
		}.start();

		BackgroundTask windowManagerStartup = null;
		if( !isHeadless() ) {
			// Window manager creation runs on the SWT thread through syncExec; the task is joined
			// before the stage becomes STARTUP.
			windowManagerStartup = new BackgroundTask( "Initializing Window Manager" ) {
				public Object call() throws Exception {
					SwtThread.syncExec( new Runnable() {
						public void run() {
							WindowManager.getInstance();
						}
					} );
					return null;
				}
			}.start();
		}

		/* Database initialization */
		SplashWindow.setTaskDescription( "Initializing database..." );
		// Blocks until the database task ends; if the connection failed, that task has already
		// shown an error and exited.
		dbInit.finish(); // wait for database startup
		SplashWindow.progress();

		/* Database update checker + repair */
		SplashWindow.setTaskDescription( "Updating database..." );
		// DBUpdater needs the Jython task done, so it is joined here; the OrderUtil task it
		// spawned is not joined.
		initJython.finish(); // wait for core startup routines to finish
		DBUpdater.getInstance().update();


		/* Network Support */
		ContainerBufferProvider.getInstance().setContainerBuffer( ContainerBuffer.getInstance() );
		OrderBufferProvider.getInstance().setOrderBuffer( OrderBuffer.getInstance() );
		OrderPeerProvider.getInstance().setOrderPeer( OrderPeer.getInstance() );
		SplashWindow.progress();

		/* launch background database verification */
		BackgroundTask verifier = new BackgroundTask( "Verify Database Integrity" ) {
			public Object call() throws Exception {
				try {
					DatabaseOrderCollection.simpleDataVerification();
				} catch( Exception e ) {
					log.error( e, e );
					Updater.getInstance().abort();
					getSharedApplication().displayErrorDialog( "Database verification failed.\n(" + e.getMessage() + ")", true );
					errorOut();
				}
				SplashWindow.progress();
				return null;
			}
		}.start();

		// runs this update with the other startup events
		StartupMonitor.addStartupEvent( new Runnable() {
			public void run() {
				try {
					Updater.getInstance().checkForAndPerformUpdates();
				} catch( Exception e ) {
					log.error( e, e );
				}
			}
		} );

		if( windowManagerStartup != null ) {
			windowManagerStartup.finish();
		}

		getSharedApplication().setStage( Stage.STARTUP );
		
		// Plugins load only after the integrity check has passed.
		verifier.finish(); // wait for database validation to finish
		
		/* UI List Initializer */
		Rs.getInstance().load();
		RsProvider.getInstance().setRs( Rs.getInstance() );
		
		if( !isHeadless() ) {
			HeaderMessages.getInstance();
		}

		InsuranceTypeProviders.getInstance();

		SplashWindow.setTaskDescription( "Loading plugins..." );

		/* Scan for Plugins and Modules */
		try {
			// An IllegalStateException from loading plugins ends the program through errorOut.
			pm.loadPlugins();
		}
		catch ( IllegalStateException e ) {
			log.error(e, e);
			errorOut();
		}

		ShipHandlerProvider.getInstance().setShipHandler(ShipHandler.getInstance() );

		// Modules that are installed but not allowed by the license are listed, and the user may
		// remove them all at once.
		if( pm.getRejectedModules().size() > 0 ) {
			String message =  "The following modules are installed but not available with your current license:\n\n";
			for( MetaPlugin mp : pm.getRejectedModules() ) {
				message += mp.getMetaName() +"\n" ;
			}
			message += "\bPlease contact SelsaVio support for licensing options.\n\nWould you like to uninstall these modules?";

			if( SStandardDialog.displayConfirmDialog( message ) == SWT.YES ) {
				while( pm.getRejectedModules().size() > 0 )
					PluginManager.uninstallWithoutLoad( pm.getRejectedModules().get( 0 ) );
			}
		}
		// The same answer drives two restore steps: settings are restored before plugins
		// initialize, and the data restore runs after accounts are synced.
		final boolean shouldImportOrders = ReadyCloudRestoreDialogController.getInstance().shouldImportOrders();
		if(shouldImportOrders){
			SwtThread.syncExec( new Runnable(){
				@Override
				public void run() {
					BackgroundTask restoreSettingsTask = ReadyCloudAPI.getInstance().getRestoreLastSavedSettingsTask();
					// Runs modally over the splash shell and waits for the task to finish.
					TaskProgressDialog.executeAndWait(restoreSettingsTask, true, null, false, SplashWindow.getSplashShell(), TaskProgressDialog.PROGRESS_BAR);
				}
			});
		}
		
		pm.initializePlugins();
		
		SplashWindow.progress();

		// With plugins loaded, the activation wizard opens on the ship-from page when no ship-from
		// address is saved, otherwise on the accounts page when AccountsPage says it should be
		// shown.
		if (PluginManager.getInstance().isLoaded()) {
			if (!Preferences.getInstance().isShipFromAddressSet()) {
				ActivationWizardWindowController.openWizardWithPage(new ShipFromPage());
			} else if (AccountsPage.shouldBeShown()) {
				ActivationWizardWindowController.openWizardWithPage(new AccountsPage());
			}
		}

		// Each configured account is synced with TrueKeySync using the current license key.
		TrueKeySync tkSync = new TrueKeySync(new TrueKeyService(), KeyHandler.getInstance().getKey());
		for (Account account : Rs.getInstance().accounts.getAccounts()) {
			if (account.isConfigured()) {
				tkSync.sync(account);
			}
		}

		if(shouldImportOrders){
			SwtThread.syncExec( new Runnable(){
				@Override
				public void run() {
					try {
						BackgroundTask restoreTask = ReadyCloudAPI.getInstance().getRestoreTask();
						TaskProgressDialog.executeAndWait(restoreTask, true, null, false, SplashWindow.getSplashShell(), TaskProgressDialog.PROGRESS_BAR);
					} catch (Exception e) {
						log.error(e, e);
					}
				}
			});
		}
		
		// When no default carrier is saved and exactly one of the two shipping modules is
		// installed, that module's carrier becomes the default; with both or neither installed the
		// setting stays empty.
		String shipVia = Preferences.getInstance().getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA).toString();
		if(shipVia == null || shipVia.length() == 0){
			if(PluginManager.getPluginById("UPS OnLine Shipping Module V1") == null && PluginManager.getPluginById("FedEx API Shipping Module V1") != null){
				Preferences.put(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA, "FedEx");
			}
			if(PluginManager.getPluginById("FedEx API Shipping Module V1") == null && PluginManager.getPluginById("UPS OnLine Shipping Module V1") != null){
				Preferences.put(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA, "UPS");
			}
		}

		/* Recipe Manager */
		new BackgroundTask("Load Recipes") {
			public Object call() throws Exception {
				try {
					RecipeManager.getInstance().loadRecipes();
				} catch( Exception e ) {
					log.error( e, e );
				}
				return null;
			}
		}.start();

		// generateUniqueId runs before the rules load; an error in either is only logged.
		new BackgroundTask("Load Automation Rules") {
			public Object call() throws Exception {
				try {
					Jyb.getInstance().getOrderUtil().generateUniqueId();
					AutomationRuleManager.getInstance().loadRules();
				} catch( Exception e ) {
					log.error( e, e );
				}
				return null;
			}
		}.start();


		// If the saved form style is not among the available forms, the first available form is
		// saved instead.
		String forms[] = JasperReportsTemplateHandler.getInstance().getAvailableForms();
		String formStyle = (String)Preferences.getInstance().getValue(RegistryKey.SETTINGS_FORM_STYLE);
		
		if( !CoreUtil.stringMatch( formStyle, forms ) )
			Preferences.put(RegistryKey.SETTINGS_FORM_STYLE, forms[ 0 ]); 	

		// May open the activation page or a sign-in dialog, depending on the saved cloud status.
		setupReadyCloud();

		/* UI construction */
		if( !isHeadless() ) {
			// The main frame is built on the SWT thread, before the updater wait below.
			SwtThread.syncExec( new Runnable() {
				public void run() {
					MainFrame.getInstance().initFrame();
				}
			} );
		}

		/* WAIT FOR UPDATER TO EXIT!! */
		while( Updater.updaterRunning ) {
			try {
				Thread.sleep( 10 );
			} catch( InterruptedException e ) {
			}
		}

		/* Statistics Update */
		new BackgroundTask( "Synchronize Statistics" ) {
			public Object call() throws Exception {
				try {
					getSharedApplication().syncStatisticsForThisNode();
					StatisticsPeerProvider.getInstance().setStatisticsPeer( StatisticsPeer.getInstance() );
				} catch( Exception e ) {
					log.error( e, e );
				}
				return null;
			}
		}.start();

		SplashWindow.hideTrueSplash();

		CoreUtil.multiTock(startedAt, "System startup");

		// Runs the events queued with StartupMonitor.addStartupEvent, such as the second update
		// check.
		StartupMonitor.runEvents();

		if( !isHeadless() ) {
			SwtThread.syncExec(new Runnable() {
				@Override
				public void run() {
					// Restores saved windows and brings the main window to the front on the SWT
					// thread.
					WindowManager.getInstance().restoreWindows();
					MainFrame.getShell().setActive();
				}
			});
		}

		// canUseJasperImageRecoder is false on Mac, so the recoder is not installed there.
		if( getSharedApplication().canUseJasperImageRecoder() )
			JasperImageRecoder.install();

		OrderIssueScanListener.getInstance();

		Rs.getInstance().setLastShippedOrders(new LastShippedOrders());

		getSharedApplication().setStage( Stage.SHOWTIME );

		// Runs statistics sync and the license check first after 600000 ms, ten minutes, then
		// every 3600000 ms, one hour, on the application's timer.
		getSharedApplication().timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Application.getSharedApplication().syncStatisticsForThisNode();
				LicenseCheck.getInstance().run();
			}
		}, 600000, 3600000);

		// A server that can't start its network server exits with code 1; otherwise LcosDaemon
		// starts and a shutdown hook disconnects the server when the JVM exits.
		if( isServer() ) {
			if( !NetworkServer.getSharedNetworkServer().connect() ) {
				log.error( "Unable to start server." );
				exit( 1 );
			}

			LcosDaemon.getInstance().init();

			Runtime.getRuntime().addShutdownHook( new Thread() {
				@Override
				public void run()
				{
					NetworkServer.getSharedNetworkServer().disconnect();
				}
			} );
		}

		/* When this property is set, the Application will auto-quit moments after launch safely.
		 */
		if( java.lang.System.getProperty( "com.selsavio.application.quit" ) != null ) {
			// With the quit property set, its name is printed and quitNow runs on a background
			// task right after startup.
			java.lang.System.out.println( "com.selsavio.application.quit" );
			new BackgroundTask<Integer>( "Immediate Shutdown" )
			{
				@Override
				@Nullable
				public Integer call() throws Exception {
					quitNow();
					return 0;
				}
			}.start();
		}
	}	

	/**
	 * Hands the program's classes to the core through its providers and registers the custom
	 * protocols, as the start does before anything looks them up. The address given with --server
	 * goes to the connection workflow here, since loading that class reads the settings.
	 */
	static void exportProviders( @NotNull Application application )
	{
		// The application goes to the core first, then the library folder, so core code reached
		// from the exports below can ask for either.
		ApplicationProvider.getInstance().setApplication(application);
		CoreApplication.getInstance().setCoreLibraryFolder( getLibraryFolder() );

		/* Export application, plugins, far and away */
		final PluginManager pm = PluginManager.getInstance();
		PluginManagerProvider.getInstance().setPluginManager( pm );

		// Replaces the notification center with a network one before other code posts or observes
		// notifications.
		NotificationCenter.setNotificationCenterInstance( new NetworkNotificationCenter() );

		/* Standard UI Exports */
		SProgressDialogFactoryProvider.getInstance().setsProgressDialogFactory(new Rs7SProgressDialogFactory() );
		SFeedbackMessangerProvider.getInstance().setFeedbackMessanger(new SStandardFeedbackMessanger() );
		ActivityDisplayTaskProgressProvider.getInstance().setActivityDisplayTaskProgress(new ActivityDisplayTaskProgress() );
		// Headless runs get no background SWT thread, message console or flat rate dialog, since
		// those need a display.
		if( !isHeadless() )
			BackgroundThreadProvider.getInstance().setBackgroundThread( SwtThread.getInstance() );
		EndiciaPluginUIFactoryProvider.getInstance().setPluginUIFactory(new EndiciaPluginUIFactory());
		EndiciaInspectorManagerFactoryProvider.getInstance().setEndiciaInspectorManagerFactory( new Rs7EndiciaInspectorManagerFactory() );
		EndiciaShippingModuleUIFactoryProvider.getInstance().setEndiciaShippingModuleUIFactory( new Rs7EndiciaShippingModuleUIFactory() );
		UPSPluginUIFactoryProvider.getInstance().setPluginUIFactory(new UPSPluginUIFactory());
		UPSShippingModuleUIFactoryProvider.getInstance().setUPSShippingModuleUIFactory(new Rs7UPSShippingModuleUIFactory() );
		EmailSendActionFactoryProvider.getInstance().setFactory(new EmailSendActionFactoryImpl() );
		PreferencesProvider.getInstance().setPreferences( RS7Preferences.getInstance() );
		VoidConfirmationHandlerProvider.getInstance().setVoidConfirmationHandler(new ShipsuranceVoidConfirmationHandler() );
		TransactionNumberGeneratorFactoryProvider.getInstance().setTransactionNumberGeneratorFactory(new RS7TransactionNumberGeneratorFactory() );
		CustomerNumberTransactionNumberFactoryProvider.getInstance().setCustomerNumberTransactionNumberFactory(CustomerNumberTransactionNumberFactory.getInstance() );
		if( !isHeadless() )
			MessageConsoleProvider.getInstance().setMessageConsole( MessageConsole.getInstance() );
		ModelServiceProvider.getInstance().setOrderRelationServiceClass(OrderRelationService.class );
		ItemDataListProvider.getInstance().setItemDataList( ItemDataList.getInstance() );
		ModuleProgramInterfaceProvider.getInstance().setModuleProgramInterface( ModuleProgramInterface.getInstance() );
		TaskProgressHandlerFactoryProvider.getInstance().setTaskProgressHandlerFactory(new TaskProgressDialogFactory() );
		EndiciaAccountTypeFactoryProvider.getInstance().setEndiciaAccountTypeFactory(new Rs7EndiciaAccountTypeFactory() );
		UPSAccountTypeFactoryProvider.getInstance().setUPSAccountTypeFactory(new Rs7UPSAccountTypeFactory() );
		StampsAccountTypeFactoryProvider.getInstance().setStampsAccountTypeFactory(new Rs7StampsAccountTypeFactory() );
		USPSAccountTypeFactoryProvider.getInstance().setAccountTypeFactory(new Rs7USPSAccountTypeFactory() );
		Express1AccountTypeFactoryProvider.getInstance().setAccountTypeFactory(new Rs7Express1AccountTypeFactory() );
		if( !isHeadless() )
			Express1FlatRateSelectHandlerProvider.getInstance().setExpress1FlatRateSelectHandler(new Express1FlatRateDialog( MainFrame.getShell()	) );
		FedExAccountTypeFactoryProvider.getInstance().setAccountTypeFactory(new Rs7FedExAccountTypeFactory() );
		DefaultShippingModuleUIFactoryProvider.getInstance().setShippingModuleUIFactory(new RS7DefaultShippingModuleUIFactory() );
		DefaultPluginUIFactoryProvider.getInstance().setShippingModuleUIFactory(new RS7DefaultPluginUIFactory() );
		AccountTypeImageManagerFactoryProvider.getInstance().setAccountTypeImageManagerFactory(new RS7AccountTypeImageManagerFactory() );
		LinkHandlerProvider.getInstance().setLinkHandler( new CoreLinkHandler() );
		OdbcSourceFactoryProvider.getInstance().setFactory( new OpenlinkOdbcSourceFactory() );
		FedExSmartpostOrdersManagerProvider.getInstance().setOrderManager( new RS7FedExSmartpostOrdersManager() );
		PromptKeyboardInteractiveHandlerProvider.getInstance().setHandler( new RS7PromptKeyboardInteractiveHandler() );
		UspsWarningForPostageShipmentsFactoryProvider.getInstance().setUspsWarningForPostageShipmentsFactory(new RS7UspsWarningForPostageShipmentsFactory() );
		PrintJobThreadFactoryProvider.getInstance().setPrintJobThreadFactory( new RS7PrintJobThreadFactory() );

		/* Various package systems */
		initializeCustomProtocols();

		// Only set when checkEarlyArgs saw --server with a host.
		if( application.serverHostOverride != null )
			ClientConnectionWorkflow.getInstance().setServerHostOverride( application.serverHostOverride );
	}

	static
		void logMemory()
	{
		// Bytes per gigabyte, as a float so the division keeps fractions; 8589934592 bytes shows
		// as 8 GB.
		final float _1GB = 1024*1024*1024;
		DecimalFormat df = new DecimalFormat();
		// At most two decimal places, so 3.456 GB is shown as 3.46.
		df.setMaximumFractionDigits( 2 );
		trace.info( "Memory size: " + df.format(Native.getTotalPhysicalMemorySize() /_1GB) + " GB.");	
	}

	private static void 
		logDiskSpace()
	{
		final float _1GB = 1024*1024*1024;
		float freeSpace;
		float totalSpace;
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits( 2 );

		//RS data folder
		String dataFolder = Native.getWriteableDataFolder();
		// Free and total space of the volume holding the writeable data folder.
		freeSpace = new File(dataFolder).getFreeSpace()/_1GB;
		totalSpace = new File(dataFolder).getTotalSpace()/_1GB;
		trace.info("Writable data volume: " + df.format(freeSpace) + "/" + df.format(totalSpace) + " GB free.");

		//Database
		final File databasePath = DatabaseMySqlLocal.getDatabasePath();
		// Same measure for the volume that holds the local database path.
		freeSpace = databasePath.getFreeSpace()/_1GB;
		totalSpace = databasePath.getTotalSpace()/_1GB;
		trace.info("Database volume: " + df.format(freeSpace) + "/" + df.format(totalSpace) + " GB free.");
	}

	private static void setupSocksProxy(){
		String socksProxy = Preferences.getInstance().getSocksProxy();
		// An empty preference leaves the JVM's SOCKS settings untouched.
		if(socksProxy.isEmpty()){
			return;
		}
		try {
			// The http prefix is there only so URL can split user info, host and port; the scheme
			// itself is never used.
			URL url = new URL("http://" + socksProxy);
			String userInfo = url.getUserInfo();
			String host = url.getHost();
			// With no port in the value, 8080 is used.
			int port = url.getPort() == -1 ? 8080 : url.getPort();
			trace.info(String.format("Socks Proxy found with host %s and port %d", host, port));
			String userName = null;
			String password = null;
			if(userInfo != null){
				// User info u:p gives user u and password p; u alone gives only a user; more than
				// one colon sets neither.
				String[] credentials = userInfo.split(":");
				if(credentials.length == 1){
					userName = userInfo;
				} else if(credentials.length == 2){
					userName = credentials[0];
					password = credentials[1];
				}
			}
			// These standard JVM properties route sockets through the SOCKS proxy from now on.
			System.setProperty("socksProxyHost", host);
			System.setProperty("socksProxyPort", port + "");
			if(userName != null){
				trace.info(String.format("Setting socks user with name %s", userName));
				System.setProperty("java.net.socks.username", userName);
			}
			if(password != null){
				trace.info("Setting socks user password");
				System.setProperty("java.net.socks.password", password);
			}
		} catch (MalformedURLException e) {
			// A value URL can't parse is logged and startup carries on with no proxy.
			log.error("Error while parsing socks proxy " + socksProxy, e);
		}

	}

	private static void setupReadyCloud(){
		// Test mode is set from its registry flag before any status is read.
		ReadyCloudApiClient.setTestMode(Preferences.getBool(RegistryKey.READYCLOUD_TEST_MODE));
		//figuring out the status of the ReadyCloud new flow
		ReadyCloudAPI.ReadyCloudStatus readyCloudStatus = ReadyCloudAPI.getInstance().getEnabledStatus();
		// UNDECIDED: the activation page asks the user and the answer is saved as the enabled
		// flag; a yes also starts the upload timer.
		if(readyCloudStatus == ReadyCloudAPI.ReadyCloudStatus.UNDECIDED){
			//when nothing is decided regarding ReadyCloud until now
			ReadyCloudActivatePage activatePage = new ReadyCloudActivatePage();
			ActivationWizardWindowController.openWizardWithPage(activatePage);
			if(activatePage.isConnectToReadyCloud()){
				//starting upload timer
				ReadyCloudAPI.getInstance().startUploadTimer();
				Preferences.getInstance().setReadyCloudEnabled(true);
			} else {
				Preferences.getInstance().setReadyCloudEnabled(false);
			}
		} else if(readyCloudStatus == ReadyCloudAPI.ReadyCloudStatus.DISABLED){
			//in case somehow ReadyCloud has been disabled
			Long signupNextTime = (Long)Preferences.getInstance().getValue(RegistryKey.READYCLOUD_SIGNUP_NEXTTIME);
			long now = new Date().getTime();
			if (signupNextTime != 0 && now >= signupNextTime){
				ReadyCloudUtils.showSignInDialog();
			}
		} else if(readyCloudStatus == ReadyCloudAPI.ReadyCloudStatus.READY){
			// READY: uploads start, and if no company id is known the user is told they were
			// signed out and asked to sign in.
			ReadyCloudAPI.getInstance().startUploadTimer();
			if(!ReadyCloudAPI.getInstance().isCompanyIdKnown()){
				//in case the session has expired
				ReadyCloudUtils.showSignInDialog("You have been signed out.");
			}
		} else if(readyCloudStatus == ReadyCloudAPI.ReadyCloudStatus.ERROR){
			// ERROR: the user is told sign-in is needed and the sign-in dialog opens.
			SStandardDialog.displayMessageDialog("To continue to use ReadyCloud sync and backup you need to sign in with your ReadyCloud credentials.", true);
			ReadyCloudUtils.showSignInDialog();
		}
	}

	/**
	 * Creates or fetches this node's current statistics and submits them; errors are only logged,
	 * so the timer and startup tasks keep running.
	 */
	public void syncStatisticsForThisNode()
	{
		try {
			StatisticsPeer.getInstance().getOrCreateCurrent( NetworkManager.getNodeId() );
			StatisticsPeer.submitToTrueKey( NetworkManager.getNodeId() );
			
		} catch( Exception e ) {
			log.error( e, e );
		}
	}

	private static boolean
		isJavaVersion(
			@NotNull String version, int minMajor, int minMinor, int minPatch, int minUpdate
		)
	{
		// Expects major.minor.patch_update: 1.6.0_20 parses to 1, 6, 0, 20; a string without an
		// update part, such as 11.0.2, throws here and counts as new enough.
		int[] numerics = new int[ 4 ];
		try {
			String[] version_parts = version.split( "\\." );
			String[] rest = version_parts[ 2 ].split( "_" );
			numerics[ 0 ] = Integer.parseInt( version_parts[ 0 ] );
			numerics[ 1 ] = Integer.parseInt( version_parts[ 1 ] );
			numerics[ 2 ] = Integer.parseInt( rest[ 0 ] );
			numerics[ 3 ] = Integer.parseInt( rest[ 1 ] );
		} catch( Exception e ) {
			return true;
		}

		int[] mins = new int[] { minMajor, minMinor, minPatch, minUpdate };

		// Compares field by field from the most significant: against 1.5.0_16, 1.6.0_20 passes at
		// the minor field, 1.5.0_11 fails at the update field, and an equal version reaches the
		// final true.
		for( int index = 0; index < 4; index++ ) {
			if( numerics[index] > mins[index] ) return true;
			if( numerics[index] < mins[index] ) return false;
		}

		return true;
	}

	public static void
		errorOut()
	{
		// Stops the database before exiting with code 1.
		Database.shutdown();
		exit( 1 );
	}

	/**
	 * Deinitializes plugins, saves settings, shuts down the database
	 * and exits the program.
	 */
	static void
		doQuit( @Nullable final DoneMethod doneMethod )
	{
		// Returns at once when shutdown has already started.
		if( getSharedApplication().getStage() == Application.Stage.SHUTDOWN )
			return;

		// The task's counters feed the progress dialog through getTotalWork and getWorkDone.
		Task t = new Task( "ReadyShipper Shutdown" ) {
			boolean finished = false;
			int workDone = 0;

			public Object call()
			{
				synchronized( getSharedApplication().getStage() )
				{
					// Rechecks under a lock before setting SHUTDOWN, so a task that finds shutdown
					// already begun returns without running any step.
					if( getSharedApplication().getStage() == Application.Stage.SHUTDOWN ) {
						return null;
					}
					getSharedApplication().setStage( Application.Stage.SHUTDOWN );
				}

				SwtThread.syncExec( new Runnable() {
					public void run()
					{
						// The main window is hidden first, before the slower steps run.
						MainFrame.getShell().setVisible( false );
					}
				} );

				trace.info( "Sending program will terminate events..." );
				// Listeners hear program termination before data storage termination; then the
				// registered shutdown tasks are waited on.
				NotificationCenter.defaultCenter().postNotification( Application.ProgramWillTerminateNotification, null );
				NotificationCenter.defaultCenter().postNotification( Application.DataStorageWillTerminateNotification, null );
				trace.info( "Waiting until all program will terminate events will be sent..." );

				Application.waitForShutdownTasks();
				if( PluginManager.getInstance().isLoaded() ) {
					Iterator it = PluginManager.pluginIterator();
					while( it.hasNext() ) {
						Plugin p = (Plugin)it.next();
						// Each plugin is deinitialized and counted as one unit of work.
						p.deinitialize();
						workDone++;
					}
				}
				workDone++;

				// Settings are saved before the main shell is disposed and the database stops.
				Preferences.getInstance().save();
				Rs.getInstance().save();
				workDone++;

				SwtThread.syncExec( new Runnable() {
					public void run() {
						MainFrame.getShell().dispose();
					}
				} );

				// Sleeps in 100 ms steps while the order buffer is dirty, up to SHUTDOWN_TIMEOUT
				// of 2000 ms, so at most 20 sleeps.
				int stepWait = 100;
				for( int totalWait = 0;
				     (totalWait < Application.getShutdownTimeout()) && OrderBuffer.getInstance().isDirty();
				     totalWait += stepWait )
				{
					try { Thread.sleep( stepWait ); } catch( InterruptedException e ) { }
				}

				try {
					// The statistics session is closed while the database is still up; a failure
					// is logged and shutdown goes on.
					StatisticsPeer.getInstance().closeSession( NetworkManager.getNodeId() );
				} catch( SQLException e ) {
					log.error( "Unable to close statistics session", e );
				}


				// A server empties crystal_pages and crystal_items before the database stops.
				if( isServer() ) {
					try {
						Database.getQueryRunner().update( "DELETE FROM crystal_pages" );
						Database.getQueryRunner().update( "DELETE FROM crystal_items" );
					} catch( SQLException ex ) {
						log.error( ex );
					}
				}

				Database.shutdown();
				workDone++;

				// Deletes the entries directly inside the tmp folder under the data folder;
				// listFiles returns null on an I/O error, and that case is skipped.
				File tmpFolder = new File(Native.getWriteableDataFolder() + "/tmp");
				if ( tmpFolder.exists() ) {
					File[] files = tmpFolder.listFiles();
					if (files != null) {
						for (File tmpFile : files) {
							tmpFile.delete();
						}
					}
				}
				workDone++;

				SwtThread.syncExec( new Runnable()
				{
					public void run()
					{
						// doneMethod runs on the SWT thread right before exit(0), after the
						// database is already down.
						if( doneMethod != null )
							doneMethod.done();
						exit( 0 );
					}
				} );

				finished = true;
				return null;
			}

			public long getTotalWork()
			{
				int pluginSize = 0;
				if( PluginManager.getInstance().isLoaded() ) {
					pluginSize = PluginManager.getAllPlugins().size();
				}
				// Reports 5 plus the plugin count as total work, e.g. 8 with 3 plugins, and -1
				// once workDone reaches that total.
				return workDone >= (5 + pluginSize) ? -1L : 5 + pluginSize;
			}

			public long getWorkDone()
			{
				return workDone;
			}

			@Override
			@NotNull
			public String getWorkTask()
			{
				return "Shutting down....";
			}

			public boolean isDone()
			{
				return finished;
			}
		};

		// Runs the shutdown modally with a progress bar and waits for it.
		TaskProgressDialog.executeAndWait(t.asBackgroundTask(), true, null, true, null, TaskProgressDialog.PROGRESS_BAR);
	}

	public static void
		exit( int code )
	{
		// Stops the SWT thread before the JVM exits.
		SwtThread._destroy();
		java.lang.System.exit( code );
	}

	private static void
		waitForShutdownTasks()
	{
		// Nothing to do when no tasks are registered.
		if( getWaitForShutdown().size() == 0 ) return;

		trace.info( String.format( "Waiting for %d tasks to shutdown", getWaitForShutdown().size() ) );
		long now = java.lang.System.currentTimeMillis();
		// One minute shared by all tasks: if the first waits 40 seconds, the next gets at most 20,
		// and once the deadline passes the rest are skipped.
		final long MAX_WAIT = 1000 * 60; // wait a minute total
		long lastTimeToWait = now + MAX_WAIT;

		// Iterates a copy so tasks registered during the wait don't change the list being walked.
		List<Task> tasksToWaitOn = new ArrayList<Task>( getWaitForShutdown() );

		for( Task t : tasksToWaitOn ) {
			now = java.lang.System.currentTimeMillis();
			if( now >= lastTimeToWait ) break;
			try {
				t.waitForDone( lastTimeToWait - now );
			} catch( InterruptedException e ) {
				log.error( e, e );
			}
		}
	}

	/**
	 * Public accessor for doQuit
	 */
	public static void quitNow() {
		doQuit( null );
	}

	/**
	 * Public accessor for doQuit with confirmation.
	 * <p/>
	 * <p>This does basic safety checks before calling doQuit.
	 */
	public static void maybeQuit() {
		maybeQuit( null );
	}

	/**
	 * Caller provides a doneMethod to run after the database has been shut down.
	 *
	 * @param doneMethod run just before the program exits, may be null
	 */
	public static void maybeQuit( DoneMethod doneMethod ) {
		// Counts connected client nodes; only a server with at least one asks for confirmation.
		int clients = NetworkManager.getSharedNetworkManager().getClientNodes().size();
		if( isServer() &&
		    (clients > 0) )
		{
			// One client reads "1 network client is connected", three read "3 network clients are
			// connected"; No cancels the quit.
			if( SStandardDialog.displayConfirmDialog(
				String.format( "%d network client%s %s connected.\n\nShut down server and all clients?",
				               clients, clients == 1 ? "" : "s", clients == 1 ? "is" : "are" ) ) == SWT.NO )
			{
				return;
			}

			// Shuts the network server down under a modal spinner and waits for it before the
			// normal quit.
			BackgroundTask serverShutdownTask = NetworkServer.getSharedNetworkServer().getShutdownTask();
			new TaskProgressDialog( serverShutdownTask )
				.setModal( true )
				.setStyle( TaskProgressDialog.ProgressDialogStyle.SPINNER )
				.execute()
				.waitToFinish();
		}
		doQuit( doneMethod );
	}

	public static boolean
		isServer()
	{
		return getSharedApplication().server;
	}

	public static void
		setServer( boolean server )
	{
		getSharedApplication().server = server;
	}

	public static boolean
		isClient()
	{
		// A client is simply not a server; server stays true unless setServer, --server or
		// --client clears it.
		return !isServer();
	}

	public static boolean
		isHeadless()
	{
		return getSharedApplication().headless;
	}

	public static void
		setHeadless( boolean headless )
	{
		getSharedApplication().headless = headless;
	}

	public static boolean inShutDownState() {
		// True once doQuit's task has set SHUTDOWN; the database startup task uses it to stop
		// early.
		return(getSharedApplication().getStage() == Stage.SHUTDOWN);
	}

	public boolean isAppInShutDownState() {
		return(inShutDownState());
	}

	/**
	 * Check Arguments
	 *
	 * @param args
	 * @return args
	 */
	@NotNull
	static String[]
		checkEarlyArgs( String[] args )
	{
		// Works on a mutable copy so recognized flags can be removed as they are found.
		List<String> remainingArgs = new ArrayList<String>( Arrays.asList( args ) );

		for( int i = 0; i < remainingArgs.size(); i++ ) {
			if( remainingArgs.get( i ).equalsIgnoreCase( "--server" ) ) {
				// --server needs one more argument for the host, or an IllegalArgumentException is
				// thrown.
				if( remainingArgs.size() - i < 2 ) {
					throw new IllegalArgumentException( "usage: --server <server address>" );
				}
				setServer( false );
				remainingArgs.remove( i );
				// After the flag is removed, index i holds the host, which is saved for
				// exportProviders and then removed too.
				getSharedApplication().serverHostOverride = remainingArgs.get( i );
				remainingArgs.remove( i );
				// Steps back so the element that moved into index i is examined next; with --dev
				// followed by --headless, both are handled.
				i--;
			} else if( remainingArgs.get( i ).equalsIgnoreCase( "--client" ) ) {
				setServer( false );
				remainingArgs.remove( i );
				i--;
			} else if( remainingArgs.get( i ).equalsIgnoreCase( "--headless" ) ) {
				setHeadless( true );
				remainingArgs.remove( i );
				i--;
			} else if( remainingArgs.get( i ).equalsIgnoreCase( "--dev" ) ) {
				setDeveloper( true );
				remainingArgs.remove( i );
				i--;
			} else if( remainingArgs.get( i ).equalsIgnoreCase( "--enableRC4Cipher" ) ) {
				trace.info("Legacy SSL Algorithms and RC4 Ciphers are enabled.");
				// Clears the JDK's disabled TLS algorithm list and makes Axis use a socket factory
				// with RC4 support.
				enableLegacySSLAlgorithms();
				enableRC4CiphersForAxis();
				remainingArgs.remove( i );
				i--;
			}
		}

		// Unrecognized arguments are returned in their original order.
		return remainingArgs.toArray( new String[remainingArgs.size()] );
	}

	/**
	 * Opens the modules if the first argument is a .rsmod file
	 *
	 * @param args
	 */
	private static void
		checkArgs( @NotNull String[] args )
	{
		// Compares the last six characters, ignoring case, with .rsmod; Math.max keeps shorter
		// names from giving a negative index, so a.rs is compared whole and fails.
		if( args.length > 0 && (args[0].substring( Math.max(0, args[0].length() - 6)).equalsIgnoreCase( ".rsmod" )) )
			PluginsController.openModules( args );
	}	

	public static String findApplicationPath() {
		// Uses the location of the code that holds this class: a jar's parent folder is returned
		// with a trailing separator, and an unknown location or missing parent falls back to the
		// absolute current folder.
		CodeSource codeSource = Application.class.getProtectionDomain().getCodeSource();
		try {
			if ((codeSource == null) || (codeSource.getLocation() == null)
					|| (codeSource.getLocation().toURI() == null)) {
						return (new File("./").getAbsolutePath());
					}
			File jarFile = new File(codeSource.getLocation().toURI().getPath());
			if (jarFile.getParentFile() == null) {
				return (new File("./").getAbsolutePath());
			}
			return jarFile.getParentFile().getPath() + File.separator;
		} catch (URISyntaxException e) {
			// A location that is not a valid URI stops the caller with a RuntimeException.
			throw new RuntimeException("Unable to find application path.", e);
		}
	}

	/* Path and Folder Support */
	@Override
	@NotNull
	public String
		getPath()
	{
		Application application = Application.getSharedApplication();
		// Computes the base path on first use if it was set to null.
		if( application.getBasePath() == null )
			application.setBasePath( findApplicationPath() );
		return application.getBasePath();
	}

	public static String getLogPath()
	{
		return Native.getLogFolder();
	}

	@NotNull
	public String
		getLogDumpFolder()
	{
		return getLogPath();
	}

	public static String getLibraryFolder()
	{
		getSharedApplication();
		// Lazily resolved, with a second check inside the lock on the instance so
		// findLibraryFolder runs once.
		if( instance.libraryFolder == null ) {
			synchronized (instance) {
				if( instance.libraryFolder == null )
					instance.libraryFolder = findLibraryFolder();
			}
		}
		return instance.libraryFolder;
	}

	public static void setLibraryFolder( String libraryFolder )
	{
		Application application = getSharedApplication();
		application.libraryFolder = libraryFolder;
	}

	/**
	 * Core library folder
	 *
	 * @return getLibraryFolder
	 */
	@NotNull
	public String
		getCoreLibraryFolder()
	{
		return getLibraryFolder();
	}

	/**
	 * findLibraryFolder
	 *
	 * @return given preference saved, if not defaultLibraryFolder
	 */
	private static String
		findLibraryFolder()
	{
		try {
			// Any failure to read the preference, including a missing file or property, falls back
			// to the default folder and logs why.
			return getLibraryFolderPreference();
		} catch( Exception e ) {
			trace.info( e.getMessage() );
			String defaultLibraryFolder = getDefaultLibraryFolder();
			trace.info( "Using default library folder " + defaultLibraryFolder );
			return defaultLibraryFolder;
		}
	}


	/**
	 * getLibraryFolderPreference
	 *
	 * @return the library folder stored in the library location file
	 * @throws Exception if the file or the property is missing
	 */
	private static  String
		getLibraryFolderPreference()
	throws Exception
	{
		// The file is read once and its value cached in libraryFolderPreference; later calls only
		// log and return it.
		if( Application.getSharedApplication().libraryFolderPreference == null ) {
			String locationPropertiesFile = Native.getPreferencesFolder() + File.separator + getLibraryLocationPropertyFile();
			if( !(new File( locationPropertiesFile ).exists()) ) {
				throw new Exception( "No library location file found" );
			}
			Properties locationProperties = new Properties();
			// The whole file is read into memory and parsed as XML properties.
			locationProperties.loadFromXML( new ByteArrayInputStream( CoreUtil.readFileFromDisk( locationPropertiesFile ) ) );
			if( !locationProperties.containsKey( getLibraryFolderPropertyName() ) ) {
				throw new Exception( "Absent " + getLibraryFolderPropertyName() + " property in " + getLibraryLocationPropertyFile() );
			}
			Application.getSharedApplication().libraryFolderPreference = locationProperties.getProperty( getLibraryFolderPropertyName() );
		}
		trace.info( "Using Library folder " + Application.getSharedApplication().libraryFolderPreference );
		return Application.getSharedApplication().libraryFolderPreference;
	}

	/**
	 * Stores the library folder in the library location file
	 *
	 * @param libraryFolder
	 */
	public static void
		setLibraryFolderPreference( String libraryFolder )
	{
		// Updates the cached value first, so getLibraryFolderPreference returns it without reading
		// the file.
		Application.getSharedApplication().libraryFolderPreference = libraryFolder;

		String locationPropertiesFile =
			Native.getPreferencesFolder() + File.separator + Application.getLibraryLocationPropertyFile();
		Properties locationProperties = new Properties();
		locationProperties.setProperty( Application.getLibraryFolderPropertyName(), libraryFolder );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// A serialization error is only logged; whatever bytes were collected are still
			// written.
			locationProperties.storeToXML( bytes, "Location of ReadyShipper's Library folder" );
		} catch( IOException e ) {
			trace.error( e );
		}
		CoreUtil.saveFileFromBytes( new File( locationPropertiesFile ), bytes.toByteArray() );
	}

	public static String
		getPreferencesFolder()
	{
		return getLibraryFolder();
	}

	@NotNull
	private static String
		getDefaultLibraryFolder()
	{
		// The default is a folder under the user's documents folder, created with its parents if
		// absent.
		String dir = Native.getDocumentsFolder() + File.separator + "ReadyShipper";
		if( !new File( dir ).exists() )
			new File( dir ).mkdirs();

		return dir;
	}

	@NotNull
	public String getFilesDbFolder()
	{
		// Each of these helpers creates its subfolder under the library folder when it is missing.
		return CoreUtil.getOrCreateDirectory( getLibraryFolder(), "filesdb" );
	}

	@NotNull
	public String getInternationalFormsFolder()
	{
		return CoreUtil.getOrCreateDirectory( getLibraryFolder(), "International Forms" );
	}

	@NotNull
	public String getCustomFormsFolder()
	{
		return CoreUtil.getOrCreateDirectory( getLibraryFolder(), "custom_forms" );
	}

	public static Stage getRunStage()
	{
		return getSharedApplication().getStage();
	}

	public static void initializeCustomProtocols()
	{
		java.lang.System.setProperty("java.protocol.handler.pkgs", "com.selsavio.util.protocols");
	}

	static void enableLegacySSLAlgorithms() {
		// An empty value removes every entry from the JDK's disabled TLS algorithm list for this
		// JVM.
		Security.setProperty("jdk.tls.disabledAlgorithms", "");
	}

	static void enableRC4CiphersForAxis() {
		// Axis then builds secure sockets with JSSESocketFactoryWithRC4Support.
		AxisProperties.setProperty("org.apache.axis.components.net.SecureSocketFactory",
				JSSESocketFactoryWithRC4Support.class.getName());
	}

	public static String
		getVersionString()
	{
		// Shows the build version, then the branch tag joined directly to the build number in
		// parentheses.
		return String.format( "ReadyShipper %s (%s)",
		                      com.selsavio.cordage.base.Version.buildVersion,
		                      com.selsavio.cordage.base.Version.branchTag + com.selsavio.cordage.base.Version.buildNumber);
	}

	public static long getNumericVersion(String branchTag, long buildNumber) {
		// Build numbers get four decimal digits, so anything over 9999 is refused.
		if (buildNumber > 9999) {
			throw new IllegalArgumentException("Too high builder number. Increase the branch tag.");
		}
		// The branch tag, after a fixed prefix, is turned into a number by
		// Base64.base64DecodeLong.
		long branchNumber = Base64.base64DecodeLong("B" + branchTag);
		if (branchNumber > 922337203685477L) {
			throw new IllegalArgumentException("Too large branch tag.");
		}

		// The branch number fills the higher digits and the build the last four: branch number 3
		// with build 42 gives 30042.
		return branchNumber*10000 + buildNumber;
	}

	private static ObjectStorage createDefaultLargeCustomObjectStorage() {
		// A server enables networked server mode and keeps objects as local files under the
		// filesdb folder; a client installs the networked store with no local file system.
		if( isServer() ) {
			NetworkedLcos.enableServerMode();
			return LargeCustomObjectStorage.install( new LocalFileLcosFs( Application.getSharedApplication().getFilesDbFolder() ) );
		}
		{
			return NetworkedLcos.install( null );
		}
	}

	public static void displayErrorDialog( String msg )
	{
		getSharedApplication().displayErrorDialog( msg, false );
	}

	@Override
	public void displayErrorDialog( String msg, boolean waitForDismissal )
	{
		// Uses a fixed SWT style value for the plain error dialog.
		displayErrorDialog( msg, waitForDismissal, 16417 );
	}

	public static int displayErrorDialog(
		@Nullable final String msg, final boolean waitForDismissal, final int style
	)
	{
		// A null message is refused with IllegalArgumentException before anything is shown.
		if( msg == null )
			throw new IllegalArgumentException( "Unable to display NULL message." );
		
		// Headless runs print to standard error and report SWT.OK.
		if( Application.isHeadless() ) {
			java.lang.System.err.println( msg );
			return SWT.OK;
		}		

		ErrorDialogRunnable mRun = new ErrorDialogRunnable() {
			private int result = SWT.OK;

			public void run() {
				// APPLICATION_MODAL is added only when the caller waits for dismissal.
				MessageBox m = new MessageBox( MainFrame.getShell(), style | (waitForDismissal ? SWT.APPLICATION_MODAL : 0) );
				m.setMessage( msg );
				m.setText( "ReadyShipper Error" );
				result = m.open();
			}

			public int getResult() { return result; }
		};

		// syncExec blocks until the box closes, so getResult holds the button; with asyncExec the
		// result is read at once and is SWT.OK unless the box has already closed.
		if( waitForDismissal ) {
			SwtThread.syncExec( mRun );
		} else {
			SwtThread.asyncExec( mRun );
		}

		return mRun.getResult();
	}

	@NotNull
	public static Application
		getSharedApplication()
	{
		// Reads the field once into a local, and creates the instance under the class lock only if
		// it is still null.
		Application r = instance;
		if (r == null) {
			synchronized (Application.class) {
				if (instance == null)
					instance = new Application();
				r = instance;
			}
		}
		return( r );
	}

	public static synchronized void destroy()
	{
		// dispose does nothing here; clearing instance makes the next getSharedApplication build a
		// new one.
		if( instance != null ) {
			instance.dispose();
			instance = null;
		}
	}

	/* instance */
	private String BASE_PATH = findApplicationPath();
	private List<AutoImportConfiguration> autoImportConfigurations = new ArrayList<AutoImportConfiguration>();
	private boolean headless;
	private String libraryFolder;
	private String libraryFolderPreference;
	/**
	 * Computed at construction; getNumericVersion throws if the build number or branch tag is out
	 * of range, which makes getSharedApplication fail.
	 */
	private final long numericVersion = getNumericVersion(com.selsavio.cordage.base.Version.branchTag, com.selsavio.cordage.base.Version.buildNumber);
	private boolean offlineMode = false;
	private DatabaseBackuper onStartupDatabaseBackuper;
	/**
	 * Starts true; --server and --client set it false.
	 */
	private boolean server = true;
	/**
	 * The server address given with --server, or null.
	 */
	@Nullable
	private String serverHostOverride;
	private Stage stage = Stage.EARLY_STARTUP;
	private List<Task> waitForShutdown = new Vector<Task>();
	private static final int SHUTDOWN_TIMEOUT = 2000;
	/**
	 * Runs the recurring statistics and license task scheduled in sharedMain; new Timer() starts a
	 * non-daemon thread, so the program ends through exit rather than by running out of threads.
	 */
	@NotNull
	private final Timer timer = new Timer();

	private Application() {
		// Headless when java.awt.headless is "true" in any letter case; --headless can also turn
		// it on later.
		headless = "true".equalsIgnoreCase(System.getProperty("java.awt.headless", "false"));
	}

	private void dispose() {

	}

	public long getNumericVersion() {
		return numericVersion;
	}

	public String getIconPath(int size) {
		// The file name and the icon name depend on the mode. For example, a server at size 32
		// uses "/com/selsavio/images/icons/RS-Icon-32.png".
		return String.format("/com/selsavio/images/icons/%s-%d.png", (Application.isServer() ? "RS-Icon" : "CL-Icon"), size);
	}

	@Override
	public boolean canUseJasperImageRecoder() {
		return !CoreUtil.isMac();
	}

	@Override
	public void displayErrorMessageDialog(@NotNull String msg, boolean waitForDismissal) {
		getSharedApplication().displayErrorDialog(msg, waitForDismissal);
	}

	public boolean displayErrorDialogErrorRetryCancel(@Nullable String msg, boolean waitForDismissal) {
		// Returns true only when the user picked Retry; in headless mode the result is SWT.OK, so
		// false.
		int r = displayErrorDialog( msg, waitForDismissal, SWT.ICON_ERROR | SWT.RETRY | SWT.CANCEL );
		return( r == SWT.RETRY );

	}

	public void removeAccount(@NotNull Account account) {
		Rs.getInstance().accounts.remove(account);
	}
}
