package com.selsavio.cordage.fedex;

import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.ConsoleErrorMessageExceptionHandler;
import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.fedexsmartpost.FedExSmartpostOrdersManager;
import com.selsavio.cordage.fedexsmartpost.FedExSmartpostOrdersManagerProvider;
import com.selsavio.cordage.fedexsmartpost.sftp.SftpUploader;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleQueueBuilder;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.cordage.util.TaskProgressHandlerFactoryProvider;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;
import com.selsavio.fedex.FedExShipModulePluginUI;
import com.selsavio.fedex.FedExShipModuleUIProvider;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderBoxService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shipping module for FedEx accounts: labels, voids, version capture, closing the ground and
 * SmartPost ship days, and uploading electronic trade documents.
 */
public class FedExShipModule extends ShippingModule {

	@NotNull
	public static final String SHIP_NAME = "FedEx";

	/** The ship via of orders shipped FedEx SmartPost, which the SmartPost day close looks for. */
	@NotNull
	public static final String SHIP_VIA_SMART_POST = "FedEx SmartPost";

	/** The custom field of a box that names the file its label image is kept in. */
	public static final String LABEL_FILE = "FEDEX_LABEL_FILE";
	/** The custom field holding the path of an order's commercial invoice. */
	public static final String ETD_FILE = "FEDEX_ETD_FILE";
	/** The custom field the id FedEx gave the uploaded invoice is kept in. */
	public static final String ETD_DOCUMENT_ID = "FEDEX_ETD_DOCUMENT_ID";

	/**
	 * The first entry is the default packaging. Entries become FedEx names by upper-casing and
	 * replacing spaces, e.g. "FedEx Small Box" becomes "FEDEX_SMALL_BOX".
	 */
	@NotNull
	private static final String[] PACKAGE_TYPES = { "Your Packaging", "FedEx Envelope", "FedEx Pak", "FedEx Box",
			"FedEx Small Box", "FedEx Medium Box", "FedEx Large Box", "FedEx Extra Large Box", "FedEx Tube",
			"FedEx 10kg Box", "FedEx 25kg Box" };

	/**
	 * Volatile so that getInstance on any thread sees the latest module made.
	 */
	@Nullable
	private static volatile FedExShipModule instance;
	@Nullable
	private static AccountType accountType;

	public FedExShipModule() {
		// Each new module replaces the instance.
		instance = this;
	}

	/**
	 * @return the FedEx module made last
	 * @throws IllegalStateException when none is made
	 */
	@NotNull
	public static FedExShipModule getInstance() {
		FedExShipModule module = instance;
		if (module == null)
			throw new IllegalStateException("The FedEx module is not loaded.");
		return module;
	}

	@NotNull
	public String getName() {
		return "FedEx Shipping Module";
	}

	@NotNull
	public String getDescription() {
		return "Prints FedEx labels through the FedEx web services.";
	}

	@NotNull
	public String getShipName() {
		return SHIP_NAME;
	}

	/**
	 * Orders of either ship via ship with FedEx: the module's name, and FedEx SmartPost.
	 */
	@NotNull
	@Override
	public String[] getShipVias() {
		return new String[] { SHIP_NAME, SHIP_VIA_SMART_POST };
	}

	@NotNull
	public String getDebugName() {
		return "FedEx API Shipping Module V" + getVersion();
	}

	@Override
	public AccountType getAccountType() {
		// Locked on the class because the type is shared by all instances and must be made only
		// once, even when called from several threads.
		synchronized (FedExShipModule.class) {
			if (accountType == null)
				accountType = FedExAccountTypeFactoryProvider.getInstance().getAccountTypeFactory()
						.makeAccountType(SHIP_NAME, "/com/selsavio/images/icons/fedex-16.png", "/com/selsavio/images/icons/fedex-32.png");
			return accountType;
		}
	}

	@Override
	public boolean hasAccount() {
		return true;
	}

	@Override
	@NotNull
	protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
		return new FedExAccount(configuration, this);
	}

	@Override
	@NotNull
	public ShipType[] getAllShipTypes() {
		return FedExShipType.allTypes;
	}

	@Override
	@NotNull
	public ShipType[] getShipTypes(@NotNull Order o) {
		// Offers only the types whose international flag matches the order.
		boolean international = CoreOrderService.isInternational(o);
		List<ShipType> types = new ArrayList<ShipType>();
		for (FedExShipType t : FedExShipType.allTypes)
			if (t.isInternational() == international)
				types.add(t);
		return types.toArray(new ShipType[types.size()]);
	}

	@NotNull
	public String[] getPackageTypes() {
		// Returns a copy so callers can't change the defaults.
		return PACKAGE_TYPES.clone();
	}

	/**
	 * @return the active account
	 * @throws IllegalStateException when the module has no FedEx account
	 */
	@NotNull
	private FedExAccount getFedExAccount() {
		Account account = getActiveAccount();
		if (!(account instanceof FedExAccount))
			throw new IllegalStateException("No FedEx account is set up. Use the FedEx Settings menu to add one.");
		return (FedExAccount) account;
	}

	@NotNull
	@Override
	public ShippingModuleQueueBuilder getQueueBuilder() {
		// Each box gets its label through makeLabelFile.
		return getBoxShipQueue(this::makeLabelFile);
	}

	@Override
	public boolean initialize() {
		pluginUI = new FedExShipModulePluginUI(this);
		return super.initialize();
	}

	@NotNull
	@Override
	public synchronized FedExShipModuleUIProvider getShippingModuleUIProvider() {
		// Made on first use; synchronized so that only one provider is made.
		if (!(shippingModuleUIProvider instanceof FedExShipModuleUIProvider))
			shippingModuleUIProvider = new FedExShipModuleUIProvider(this);
		return (FedExShipModuleUIProvider) shippingModuleUIProvider;
	}

	/** @return the account the order ships with: its own when it is a FedEx one, else the active one */
	@NotNull
	private FedExAccount getAccount(@NotNull Order order) {
		Account account = CoreOrderService.getShippingAccount(order);
		// An order whose own account isn't a FedEx one ships with the active FedEx account.
		return account instanceof FedExAccount ? (FedExAccount) account : getFedExAccount();
	}

	/**
	 * Ships the box with FedEx and keeps its label image in the module's folder; the box gets the
	 * label's tracking number.
	 *
	 * @throws IncompleteDataException the order lacks a FedEx service, an address or a weight, or
	 * there is no registered account
	 * @throws FedExException FedEx refused the shipment or couldn't be reached
	 */
	private void makeLabelFile(@NotNull OrderBox box) throws IncompleteDataException, FedExException, IOException {
		Order order = box.getOrder();
		// Shipping comes first, so a refused shipment leaves the box with no file, tracking number
		// or label field.
		FedExService.Label label = sendShipment(box, false);
		File file = writeLabelFile(box, label.image, "png");
		box.setTrackingNumber(DBString.of(label.trackingNumber));
		box.setCustom(LABEL_FILE, file.getPath());
		// Labels from a test-mode account mark the order as test mode.
		if (getAccount(order).isTestMode())
			order.setTestMode(true);
	}

	/**
	 * Sends the shipment of the box to FedEx: to ship it, or only to have it checked.
	 *
	 * @return the label, or null when the shipment was only checked
	 * @throws IncompleteDataException the order lacks a FedEx service, an address or a weight, or
	 * there is no registered account
	 * @throws FedExException FedEx refused the shipment or couldn't be reached
	 */
	@Nullable
	private FedExService.Label sendShipment(@NotNull OrderBox box, boolean validateOnly) throws IncompleteDataException, FedExException {
		Order order = box.getOrder();
		FedExShipType type = null;
		ShipType shipType = CoreOrderService.getModulesShipType(order);
		// The last matching type wins. If none matches, the order's ship type isn't a FedEx one.
		for (FedExShipType t : FedExShipType.allTypes)
			if (t.equals(shipType))
				type = t;
		if (type == null)
			throw new IncompleteDataException("Choose a FedEx service as the order's Ship Type.");
		OrderAddress from = order.getEffectiveFromAddress();
		if (from == null)
			throw new IncompleteDataException("Missing From address.");
		OrderAddress to = order.getShippingAddress();
		if (to == null)
			throw new IncompleteDataException("Missing Shipping address.");
		DBWeight weight = CoreOrderBoxService.getEffectiveWeight(box);
		// A zero weight counts as missing.
		if (!weight.isSet() || weight.isZero())
			throw new IncompleteDataException("Missing package weight.");
		FedExAccount account;
		// With no FedEx account, getAccount throws IllegalStateException. It is turned into
		// IncompleteDataException so it is reported like other missing data.
		try {
			account = getAccount(order);
		} catch (IllegalStateException e) {
			throw new IncompleteDataException(e.getMessage());
		}
		// All four credentials of the mode in use must be set.
		if (!account.isConfigured())
			throw new IncompleteDataException("The FedEx account is not registered. Use the FedEx Settings menu to register it.");
		String packageType = account.getDefaultPackageType();
		// E.g. a default of "FedEx Pak" becomes "FEDEX_PAK"; with no default, "YOUR_PACKAGING" is
		// used.
		String packaging = (packageType == null || packageType.isEmpty() ? PACKAGE_TYPES[0] : packageType)
				.toUpperCase(Locale.US).replace(' ', '_');

		FedExService service = new FedExService(account.isTestEnvironment());
		// Rounded up to a tenth of a pound so FedEx never gets less than the real weight: 2.34 lb
		// is sent as "2.4".
		String weightLbs = weight.getValue(DBWeight.Unit.LBS).setScale(1, RoundingMode.UP).toPlainString();
		// Local time with its offset; XXX gives a form like -05:00, or Z at UTC.
		String shipTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
		if (validateOnly) {
			service.validateShipment(account, type, packaging, from, to, weightLbs, shipTimestamp);
			return null;
		}
		return service.processShipment(account, type, packaging, from, to, weightLbs, shipTimestamp);
	}

	/**
	 * The image of the label FedEx made for the box.
	 *
	 * @throws IncompleteDataException the box has no label
	 * @throws IllegalStateException the label image can't be read
	 */
	@Override
	@NotNull
	public UnformattedImage makeLabel(@NotNull OrderBox box, int dpi) throws IncompleteDataException {
		return readLabelFile(box, LABEL_FILE);
	}

	/**
	 * Cancels the shipments of the order's boxes with FedEx.
	 *
	 * @throws IllegalStateException FedEx refused or couldn't be reached
	 */
	@Override
	public void voidImpl(@NotNull Order order) {
		FedExAccount account = getAccount(order);
		FedExService service = new FedExService(account.isTestEnvironment());
		for (OrderBox box : order.getBoxes()) {
			String trackingNumber = OrderBoxService.getEffectiveTrackingNumber(box).toString();
			// Skips boxes without a tracking number or without a label made here. The label field
			// is cleared after a cancel, so voiding again doesn't send a box twice.
			if (trackingNumber.isEmpty() || box.getCustom(LABEL_FILE) == null)
				continue;
			try {
				service.deleteShipment(account, trackingNumber);
			} catch (FedExException e) {
				// The first refusal stops the loop. Boxes already cancelled keep their cleared
				// field and are skipped on a retry.
				throw new IllegalStateException(e.getMessage(), e);
			}
			box.setCustom(LABEL_FILE, null);
		}
	}

	/**
	 * Runs a job in the background with a progress dialog; failures go to the message console.
	 */
	private void runInBackground(@NotNull String name, @NotNull final Job job) {
		BackgroundTask task = new BackgroundTask(name) {
			@Override
			public Object call() throws Exception {
				job.run();
				return null;
			}
		};
		// A failure of the job is shown by ConsoleErrorMessageExceptionHandler under the job's
		// name plus " Error".
		TaskProgressHandlerFactoryProvider.getInstance().getTaskProgressHandlerFactory().makeTaskProgressHandler(task)
				.executeTask(true, new ConsoleErrorMessageExceptionHandler(name + " Error"));
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void report(@NotNull String header, @NotNull String line) {
		MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Other Messages", header, line);
	}

	/**
	 * Tells FedEx the version of the program the account's meter runs.
	 */
	public void versionCapture() {
		runInBackground("FedEx Version Capture", new Job() {
			public void run() throws Exception {
				FedExAccount account = getFedExAccount();
				// The origin location sent is the trimmed zip of the account's registered address.
				new FedExService(account.isTestEnvironment()).versionCapture(account,
						CoreUtil.trimmedText(account.getAddress().getZip()));
				report("FedEx Version Capture", "The version of the program was sent to FedEx.");
			}
		});
	}

	/**
	 * Closes today's ground shipments and saves the manifest FedEx sends in the "close" folder of
	 * the module.
	 */
	public void closeShipDay() {
		runInBackground("FedEx Close Ship Day", new Job() {
			public void run() throws Exception {
				FedExAccount account = getFedExAccount();
				// Closes every ground shipment up to this moment.
				String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
				byte[] manifest = new FedExService(account.isTestEnvironment()).groundClose(account, now);
				if (manifest == null) {
					report("FedEx Close Ship Day", "The ship day was closed; FedEx sent no manifest.");
					return;
				}
				File folder = getCloseShipDayReportsFolder();
				// The folder is made on first use; if it can't be made, the job fails.
				if (!folder.exists() && !folder.mkdirs())
					throw new IOException("Can't create the folder " + folder + ".");
				// Naming the file to the second keeps several closes on one day from overwriting
				// each other.
				File file = new File(folder,
						"FedEx Ground Close " + new SimpleDateFormat("yyyy-MM-dd HHmmss").format(new Date()) + ".txt");
				OutputStream out = new FileOutputStream(file);
				// Closed in finally so that a failed write doesn't leave the file open.
				try {
					out.write(manifest);
				} finally {
					out.close();
				}
				report("FedEx Close Ship Day", "The ship day was closed; the manifest is saved as " + file.getPath() + ".");
			}
		});
	}

	/**
	 * The folder the ground close manifests are saved in.
	 */
	@NotNull
	public File getCloseShipDayReportsFolder() {
		return new File(getFolder(), "close");
	}

	/**
	 * Has FedEx check the shipment of each box of the orders without shipping them; the outcome
	 * of each order goes to the message console.
	 */
	public void validateShipments(@NotNull final long[] orderIds) {
		runInBackground("FedEx Validate Shipment", new Job() {
			public void run() throws Exception {
				for (long id : orderIds) {
					Order order = OrderBuffer.getInstance().getOrderByPK(id);
					if (order == null)
						continue;
					// An order's first error stops the check of its other boxes, but the remaining
					// orders are still checked.
					try {
						for (OrderBox box : order.getBoxes())
							sendShipment(box, true);
						report("FedEx Validate Shipment", "FedEx found no errors in the shipment of order " + order + ".");
					} catch (IncompleteDataException | FedExException e) {
						report("FedEx Validate Shipment", "Order " + order + ": " + e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Sends the manifest of the shipped SmartPost orders not sent yet to the SmartPost SFTP server
	 * (system properties "fedex.smartpost.sftp.host", ".port", ".user" and ".folder"), closes the
	 * SmartPost day at the account's hub and marks the orders as sent.
	 */
	public void closeSmartPostShipDay() {
		runInBackground("FedEx Close SmartPost Ship Day", new Job() {
			public void run() throws Exception {
				FedExAccount account = getFedExAccount();
				String hubId = account.getSmartPostHubId();
				// Checked before anything is uploaded, so no manifest is sent without a hub.
				if (hubId == null)
					throw new FedExException("No SmartPost hub is set. Use the FedEx Settings menu to set one.");
				String host = System.getProperty("fedex.smartpost.sftp.host");
				if (host == null || host.isEmpty())
					throw new FedExException("No SmartPost SFTP server is configured.");

				FedExSmartpostOrdersManager manager = FedExSmartpostOrdersManagerProvider.getInstance().getOrderManager();
				long[] ids = manager.findShippedNotSubmittedSmartPostOrders();
				if (ids.length == 0) {
					report("FedEx SmartPost", "There are no shipped SmartPost orders to close.");
					return;
				}

				// "SP" followed by the time to the second. It also names the uploaded .csv.
				String manifestId = "SP" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				StringBuilder manifest = new StringBuilder("ManifestId,HubId,Order,TrackingNumber,Zip\r\n");
				// Every id is marked at the end, including orders the buffer can't find, which add
				// no manifest line.
				Long[] boxedIds = new Long[ids.length];
				for (int i = 0; i < ids.length; i++) {
					boxedIds[i] = ids[i];
					Order order = OrderBuffer.getInstance().getOrderByPK(ids[i]);
					if (order == null)
						continue;
					OrderAddress to = order.getShippingAddress();
					// One CRLF-ended line per box. A box with no tracking number, or an order with
					// no address, gives an empty field.
					for (OrderBox box : order.getBoxes())
						manifest.append(manifestId).append(',').append(hubId).append(',')
								.append(order.getId()).append(',')
								.append(CoreUtil.trimmedText(OrderBoxService.getEffectiveTrackingNumber(box))).append(',')
								.append(to != null ? CoreUtil.trimmedText(to.getZip()) : "").append("\r\n");
				}

				// A port that isn't a number makes parseInt throw, which fails the job before
				// anything is sent.
				int port = Integer.parseInt(System.getProperty("fedex.smartpost.sftp.port", "22"));
				// The SFTP user defaults to the account number of the mode in use.
				String user = System.getProperty("fedex.smartpost.sftp.user", account.getAccountNumber());
				String folder = System.getProperty("fedex.smartpost.sftp.folder", "");
				// Upload, close, then marking. If the upload or the close fails, the orders stay
				// unmarked and are picked up again on the next run.
				new SftpUploader(host, port, user).upload(manifest.toString().getBytes(StandardCharsets.UTF_8),
						(folder.isEmpty() ? "" : folder + "/") + manifestId + ".csv");
				new FedExService(account.isTestEnvironment()).smartPostClose(account, hubId);
				// Orders are marked only after both the upload and the close have succeeded.
				manager.setManifestIdForOrders(boxedIds, DBString.of(manifestId));
				report("FedEx SmartPost", "Manifest " + manifestId + " with " + ids.length + " orders was sent.");
			}
		});
	}

	/**
	 * Uploads the commercial invoice of each order (the file named in its FEDEX_ETD_FILE custom
	 * field) and keeps the id FedEx gives it in FEDEX_ETD_DOCUMENT_ID.
	 */
	public void exportElectronicTradeDocuments(@NotNull final long[] orderIds) {
		runInBackground("Export Electronic Trade Documents", new Job() {
			public void run() throws Exception {
				FedExAccount account = getFedExAccount();
				FedExService service = new FedExService(account.isTestEnvironment());
				// The origin is the country of the account's registered address and is the same
				// for every order.
				String origin = FedExService.countryCode(CoreUtil.trimmedText(account.getAddress().getCountryString()));
				for (long id : orderIds) {
					// Each order stays locked while its custom field is set. The lock is released
					// in finally, even when the order is skipped or fails.
					Order order = OrderBuffer.getInstance().getAndLockOrderByPk(id);
					if (order == null)
						continue;
					try {
						String path = order.getCustom(ETD_FILE);
						if (path == null || path.isEmpty() || !new File(path).isFile()) {
							report("Export Electronic Trade Documents", "Order " + order + " has no commercial invoice file.");
							continue;
						}
						OrderAddress to = order.getShippingAddress();
						// An order without a shipping address sends no destination country,
						// because element leaves out empty values.
						String destination = to != null ? FedExService.countryCode(CoreUtil.trimmedText(to.getCountryString())) : "";
						File file = new File(path);
						String documentId = service.uploadDocument(account, file.getName(),
								Files.readAllBytes(file.toPath()), origin, destination);
						order.setCustom(ETD_DOCUMENT_ID, documentId);
						report("Export Electronic Trade Documents", "The invoice of order " + order + " was uploaded as " + documentId + ".");
					} catch (IOException e) {
						report("Export Electronic Trade Documents", "The invoice of order " + order + " can't be read: " + e.getMessage());
					} finally {
						OrderBuffer.getInstance().releaseOrderLock(order);
					}
				}
			}
		});
	}
}
