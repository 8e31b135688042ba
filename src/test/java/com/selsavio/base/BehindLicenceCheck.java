package com.selsavio.base;

import com.selsavio.config.RS7Preferences;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.base.CoreApplication;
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
import com.selsavio.cordage.model.ContainerBufferProvider;
import com.selsavio.cordage.model.ModelServiceProvider;
import com.selsavio.cordage.model.OrderPeerProvider;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.odbc.OdbcSourceFactoryProvider;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.plugins.DefaultPluginUIFactoryProvider;
import com.selsavio.cordage.plugins.DefaultShippingModuleUIFactoryProvider;
import com.selsavio.cordage.plugins.ModuleProgramInterfaceProvider;
import com.selsavio.cordage.plugins.PluginManagerProvider;
import com.selsavio.cordage.printing.JasperReportsTemplateHandler;
import com.selsavio.cordage.printing.PrintJobThreadFactoryProvider;
import com.selsavio.cordage.registration.accounts.AccountTypeImageManagerFactoryProvider;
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
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.LinkHandlerProvider;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.cordage.util.RsProvider;
import com.selsavio.cordage.util.SFeedbackMessangerProvider;
import com.selsavio.cordage.util.SProgressDialogFactoryProvider;
import com.selsavio.cordage.util.TaskProgressHandlerFactoryProvider;
import com.selsavio.cordage.util.VoidConfirmationHandlerProvider;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.ItemDataList;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.DBUpdater;
import com.selsavio.db.Database;
import com.selsavio.db.lcos.LargeCustomObjectStorage;
import com.selsavio.db.lcos.LocalFileLcosFs;
import com.selsavio.db.lcos.NetworkedLcos;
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
import com.selsavio.network.NetworkNotificationCenter;
import com.selsavio.odbc.OpenlinkOdbcSourceFactory;
import com.selsavio.orders.DatabaseOrderCollection;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderIssueScanListener;
import com.selsavio.orders.OrderRelationService;
import com.selsavio.plugins.ModuleProgramInterface;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.RS7DefaultPluginUIFactory;
import com.selsavio.plugins.RS7DefaultShippingModuleUIFactory;
import com.selsavio.printing.RS7PrintJobThreadFactory;
import com.selsavio.registration.KeyHandler;
import com.selsavio.registration.accounts.RS7AccountTypeImageManagerFactory;
import com.selsavio.shipping.ShipHandler;
import com.selsavio.shipping.LastShippedOrders;
import com.selsavio.shipsurance.ui.ShipsuranceVoidConfirmationHandler;
import com.selsavio.stamps.Rs7StampsAccountTypeFactory;
import com.selsavio.transactions.CustomerNumberTransactionNumberFactory;
import com.selsavio.transactions.RS7TransactionNumberGeneratorFactory;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.SideBarComposite;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;
import com.selsavio.ui.messageconsole.CoreLinkHandler;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.upsonline.Rs7UPSAccountTypeFactory;
import com.selsavio.upsonline.Rs7UPSShippingModuleUIFactory;
import com.selsavio.upsonline.UPSPluginUIFactory;
import com.selsavio.usps.RS7UspsWarningForPostageShipmentsFactory;
import com.selsavio.usps.Rs7USPSAccountTypeFactory;
import com.selsavio.updater.Updater;
import com.selsavio.util.Native;
import com.selsavio.util.TaskProgressDialogFactory;
import com.selsavio.util.gui.Rs7SProgressDialogFactory;
import com.selsavio.util.gui.SStandardFeedbackMessanger;

import java.io.File;
import java.nio.file.Files;
import java.net.ServerSocket;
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
		if (started)
			return;
		started = true;
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		KeyHandler.getInstance().initTestMode();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				shutDownDatabase();
			}
		});
		Application application = Application.getSharedApplication();
		Application.setLibraryFolder(Application.getLibraryFolder());

		// the providers, as sharedMain fills them
		ApplicationProvider.getInstance().setApplication(application);
		CoreApplication.getInstance().setCoreLibraryFolder(Application.getLibraryFolder());
		final PluginManager pm = PluginManager.getInstance();
		PluginManagerProvider.getInstance().setPluginManager(pm);
		NotificationCenter.setNotificationCenterInstance(new NetworkNotificationCenter());
		SProgressDialogFactoryProvider.getInstance().setsProgressDialogFactory(new Rs7SProgressDialogFactory() );
		SFeedbackMessangerProvider.getInstance().setFeedbackMessanger(new SStandardFeedbackMessanger() );
		ActivityDisplayTaskProgressProvider.getInstance().setActivityDisplayTaskProgress(new ActivityDisplayTaskProgress() );
		BackgroundThreadProvider.getInstance().setBackgroundThread( SwtThread.getInstance() );
		EndiciaPluginUIFactoryProvider.getInstance().setPluginUIFactory(new EndiciaPluginUIFactory());
		EndiciaInspectorManagerFactoryProvider.getInstance().setEndiciaInspectorManagerFactory( new Rs7EndiciaInspectorManagerFactory() );
		EndiciaShippingModuleUIFactoryProvider.getInstance().setEndiciaShippingModuleUIFactory( new Rs7EndiciaShippingModuleUIFactory() );
		UPSPluginUIFactoryProvider.getInstance().setPluginUIFactory(new UPSPluginUIFactory());
		UPSShippingModuleUIFactoryProvider.getInstance().setUPSShippingModuleUIFactory(new Rs7UPSShippingModuleUIFactory() );
		EmailSendActionFactoryProvider.getInstance().setFactory(new EmailSendActionFactoryImpl() );
		PreferencesProvider.getInstance().setPreferences( RS7Preferences.getInstance() );
		ServerSocket socket = new ServerSocket(0);
		Preferences.put(RegistryKey.DATABASE_PORT, socket.getLocalPort());
		socket.close();
		VoidConfirmationHandlerProvider.getInstance().setVoidConfirmationHandler(new ShipsuranceVoidConfirmationHandler() );
		TransactionNumberGeneratorFactoryProvider.getInstance().setTransactionNumberGeneratorFactory(new RS7TransactionNumberGeneratorFactory() );
		CustomerNumberTransactionNumberFactoryProvider.getInstance().setCustomerNumberTransactionNumberFactory(CustomerNumberTransactionNumberFactory.getInstance() );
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
		Application.initializeCustomProtocols();
		SwtThread.getInstance();

		Jyb.getInstance();
		Updater.getInstance().checkForAndPerformUpdates();
		RS7Preferences.getInstance().setAutoSave(true);
		NetworkedLcos.enableServerMode();
		LcosProvider.getInstance().setObjectStorage(LargeCustomObjectStorage.install(
				new LocalFileLcosFs(application.getFilesDbFolder())));

		// the database
		Connection c = Database.getInstance().getConnection();
		c.close();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				WindowManager.getInstance();
			}
		});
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
				if (pid.exists())
					new ProcessBuilder("kill", new String(Files.readAllBytes(pid.toPath())).trim()).start().waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
