package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleQueueBuilder;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.upsonline.ws.CustomerClassification;
import com.selsavio.cordage.upsonline.ws.PickupType;
import com.selsavio.cordage.upsonline.ws.ShippingService;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shipping module for UPS accounts: labels and voids through the UPS XML services. The host gives
 * its plugin UI and shipping UI through the UPS factories, and the update task that moves the
 * fields of its high value report.
 */
public abstract class UPSOnlineShipModule extends ShippingModule {

	@NotNull
	public static final String SHIP_NAME = "UPS";

	/** The domestic services, with their UPS service codes. */
	@NotNull
	private static final String[][] DOMESTIC_SERVICES = { { "UPS Ground", "03" }, { "UPS 3 Day Select", "12" },
			{ "UPS 2nd Day Air", "02" }, { "UPS 2nd Day Air A.M.", "59" }, { "UPS Next Day Air Saver", "13" },
			{ "UPS Next Day Air", "01" }, { "UPS Next Day Air Early", "14" }, { "UPS SurePost", "93" },
			{ "UPS Mail Innovations", "M4" } };
	/** The services abroad, with their UPS service codes. */
	@NotNull
	private static final String[][] INTERNATIONAL_SERVICES = { { "UPS Standard", "11" }, { "UPS Worldwide Saver", "65" },
			{ "UPS Worldwide Expedited", "08" }, { "UPS Worldwide Express", "07" }, { "UPS Worldwide Express Plus", "54" },
			{ "UPS Mail Innovations International", "M5" } };
	/**
	 * Both names of each type are the service name, and makeLabelFile maps that name back to its
	 * code. Names must stay unique across both tables, and renaming a row leaves orders that use
	 * the old name without a service code.
	 */
	@NotNull
	private static final ShipType[] DOMESTIC_TYPES = shipTypes(DOMESTIC_SERVICES);
	@NotNull
	private static final ShipType[] INTERNATIONAL_TYPES = shipTypes(INTERNATIONAL_SERVICES);
	/** The package types, with their UPS packaging codes. */
	@NotNull
	private static final String[][] PACKAGES = { { "Your Packaging", "02" }, { "UPS Letter", "01" }, { "UPS Tube", "03" },
			{ "UPS PAK", "04" }, { "UPS Express Box", "21" }, { "UPS Express Box Small", "2a" },
			{ "UPS Express Box Medium", "2b" }, { "UPS Express Box Large", "2c" }, { "UPS 10KG Box", "25" },
			{ "UPS 25KG Box", "24" } };

	/** The custom field of a box that names the file its label image is kept in. */
	public static final String LABEL_FILE = "UPS_LABEL_FILE";
	/** The custom field of a box that holds the id of its shipment, with which it is voided. */
	public static final String SHIPMENT_ID = "UPS_SHIPMENT_ID";

	/**
	 * Set by every constructor, so the module built last is the one returned.
	 */
	@Nullable
	private static volatile UPSOnlineShipModule instance;
	/**
	 * Static and shared by all instances; it is built once, under the class lock in
	 * getAccountType.
	 */
	@Nullable
	private static AccountType accountType;

	public UPSOnlineShipModule() {
		instance = this;
	}

	/**
	 * @return the UPS module made last
	 * @throws IllegalStateException when none is made
	 */
	@NotNull
	public static UPSOnlineShipModule instance() {
		UPSOnlineShipModule module = instance;
		if (module == null)
			throw new IllegalStateException("The UPS module is not loaded.");
		return module;
	}

	@NotNull
	private static ShipType[] shipTypes(@NotNull String[][] services) {
		ShipType[] types = new ShipType[services.length];
		for (int i = 0; i < services.length; i++)
			types[i] = new ShipType(DBString.of(services[i][0]), DBString.of(services[i][0]), true);
		return types;
	}

	/** @return the code of the service or package named in the table, null if it isn't there */
	@Nullable
	private static String code(@NotNull String[][] table, @NotNull String name) {
		for (String[] row : table)
			if (row[0].equals(name))
				return row[1];
		return null;
	}

	@NotNull
	public String getName() {
		return "UPS OnLine Shipping Module";
	}

	@NotNull
	public String getDescription() {
		return "Prints UPS labels through the UPS OnLine Tools.";
	}

	@NotNull
	public String getShipName() {
		return SHIP_NAME;
	}

	@NotNull
	public String getDebugName() {
		return "UPS OnLine Shipping Module V" + getVersion();
	}

	/**
	 * Takes its plugin UI and shipping UI from the UPS factories the host gave.
	 */
	@Override
	public boolean initialize() {
		pluginUI = UPSPluginUIFactoryProvider.getInstance().getPluginUIFactory().makePluginUI(this);
		shippingModuleUIProvider = UPSShippingModuleUIFactoryProvider.getInstance().getUPSShippingModuleUIFactory()
				.makeShippingModuleUI(this, getActiveAccount(), new ShippingModuleRules());
		return super.initialize();
	}

	/**
	 * The update that moves the fields of the UPS high value report to where the report reads them.
	 */
	@NotNull
	public abstract UpdateTask getUPSHighValueReportFieldsRelocationTask();

	@NotNull
	@Override
	public List<UpdateTask> getUpdateTasks() {
		// Copied, so adding the relocation task doesn't change the list the superclass returned.
		List<UpdateTask> tasks = new ArrayList<UpdateTask>(super.getUpdateTasks());
		tasks.add(getUPSHighValueReportFieldsRelocationTask());
		return tasks;
	}

	@Override
	public AccountType getAccountType() {
		// Locks on the class, because the cached account type is static.
		synchronized (UPSOnlineShipModule.class) {
			if (accountType == null)
				accountType = UPSAccountTypeFactoryProvider.getInstance().getUPSAccountTypeFactory()
						.makeAccountType("UPS OnLine", "/com/selsavio/images/icons/ups-16.png", "/com/selsavio/images/icons/ups-32.png");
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
		return new UPSAccount(configuration, this);
	}

	@Override
	@NotNull
	public ShipType[] getAllShipTypes() {
		ShipType[] all = new ShipType[DOMESTIC_TYPES.length + INTERNATIONAL_TYPES.length];
		System.arraycopy(DOMESTIC_TYPES, 0, all, 0, DOMESTIC_TYPES.length);
		System.arraycopy(INTERNATIONAL_TYPES, 0, all, DOMESTIC_TYPES.length, INTERNATIONAL_TYPES.length);
		return all;
	}

	@Override
	@NotNull
	public ShipType[] getShipTypes(@NotNull Order o) {
		// Cloned, so callers can't change the shared static arrays.
		return (CoreOrderService.isInternational(o) ? INTERNATIONAL_TYPES : DOMESTIC_TYPES).clone();
	}

	@Override
	@NotNull
	public String[] getPackageTypes() {
		String[] types = new String[PACKAGES.length];
		for (int i = 0; i < PACKAGES.length; i++)
			types[i] = PACKAGES[i][0];
		return types;
	}

	@NotNull
	@Override
	public ShippingModuleQueueBuilder getQueueBuilder() {
		return getBoxShipQueue(this::makeLabelFile);
	}

	/**
	 * @return the account the order ships with: its own when it is a UPS one, else the active one
	 * @throws IncompleteDataException there is no registered UPS account
	 */
	@NotNull
	private UPSAccount getAccount(@NotNull Order order) throws IncompleteDataException {
		// The order's own account is used when it is a UPS one, else the active one; either way it
		// has to be configured.
		Account account = CoreOrderService.getShippingAccount(order);
		if (!(account instanceof UPSAccount))
			account = getActiveAccount();
		if (!(account instanceof UPSAccount) || !account.isConfigured())
			throw new IncompleteDataException("No registered UPS account is set up. Use the UPS Settings menu to add one.");
		return (UPSAccount) account;
	}

	/**
	 * Ships the box with UPS and keeps its label image in the module's folder; the box gets the
	 * label's tracking number and its shipment's id.
	 *
	 * @throws IncompleteDataException the order lacks a UPS service, an address or a weight, or
	 * there is no registered account
	 * @throws UPSException UPS refused the shipment or couldn't be reached
	 */
	private void makeLabelFile(@NotNull OrderBox box) throws IncompleteDataException, UPSException, IOException {
		Order order = box.getOrder();
		String shipType = CoreOrderService.getModulesShipType(order).getName().toString();
		// A ship type found in neither table, such as another carrier's service, stops the label.
		String serviceCode = code(DOMESTIC_SERVICES, shipType);
		if (serviceCode == null)
			serviceCode = code(INTERNATIONAL_SERVICES, shipType);
		if (serviceCode == null)
			throw new IncompleteDataException("Choose a UPS service as the order's Ship Type.");
		OrderAddress from = order.getEffectiveFromAddress();
		if (from == null)
			throw new IncompleteDataException("Missing From address.");
		OrderAddress to = order.getShippingAddress();
		if (to == null)
			throw new IncompleteDataException("Missing Shipping address.");
		DBWeight weight = CoreOrderBoxService.getEffectiveWeight(box);
		if (!weight.isSet() || weight.isZero())
			throw new IncompleteDataException("Missing package weight.");
		UPSAccount account = getAccount(order);
		BigDecimal pounds = weight.getValue(DBWeight.Unit.LBS);
		// SurePost under one pound goes out with code "92": 0.6 lb switches, while exactly 1.0 lb
		// stays "93".
		if ("93".equals(serviceCode) && pounds.compareTo(BigDecimal.ONE) < 0)
			serviceCode = "92";

		ShippingService.ShipmentRequest request = new ShippingService.ShipmentRequest();
		request.shipperNumber = account.getAccountNumber();
		request.serviceCode = serviceCode;
		// A missing default, or one not in PACKAGES, falls back to the first row.
		String packaging = account.getDefaultPackageType() != null ? code(PACKAGES, account.getDefaultPackageType()) : null;
		request.packagingCode = packaging != null ? packaging : PACKAGES[0][1];
		// Rounded up to one decimal, so 2.03 lb is sent as "2.1" and 2.0 lb as "2.0".
		// toPlainString keeps exponent notation out of the request.
		request.weightLbs = pounds.setScale(1, RoundingMode.UP).toPlainString();
		// An unknown pickup type leaves the request's code as it was, while an unknown
		// classification sets its code to null.
		PickupType pickupType = PickupType.byName(account.getPickupType().toString());
		if (pickupType != null)
			request.pickupTypeCode = pickupType.getCode();
		CustomerClassification classification = CustomerClassification.byName(account.getCustomerClassification().toString());
		request.customerClassificationCode = classification != null ? classification.getCode() : null;
		// Third-party billing needs both the flag and a number. The country is sent as its alpha-2
		// code when it is recognized, else as stored.
		if (account.isThirdPartyBilling() && account.getThirdPartyAccountNum() != null) {
			request.thirdPartyAccount = account.getThirdPartyAccountNum();
			request.thirdPartyZip = account.getThirdPartyZipCode();
			ISOCountry country = ISOCountry.guess(account.getThirdPartyCountryCode());
			request.thirdPartyCountryCode = country != null ? country.getAlpha2Code() : account.getThirdPartyCountryCode();
		}
		UPSOrder upsOrder = new UPSOrder(order);
		// Saturday delivery is asked for only when the order wants it and its service offers it.
		request.saturdayDelivery = upsOrder.getEffectiveSaturdayDelivery() && upsOrder.isSaturdayDeliveryAvailable();
		String emails = upsOrder.getEffectiveNotificationEmails().toString().trim();
		request.notificationEmails = emails.isEmpty() ? new String[0] : emails.split("\\s*[,;]\\s*");

		ShippingService.Label label = new ShippingService(account.isTestEnvironment(), account.getAccessLicenseNumber(),
				account.getUsername(), account.getPassword())
				.ship(request, from, UPSAccount.countryCode(from), to, UPSAccount.countryCode(to));
		File file = writeLabelFile(box, label.image, "gif");
		box.setTrackingNumber(DBString.of(label.trackingNumber));
		box.setCustom(LABEL_FILE, file.getPath());
		box.setCustom(SHIPMENT_ID, label.shipmentId);
		// A label made with an account in test mode marks the whole order as a test.
		if (account.isTestMode())
			order.setTestMode(true);
	}

	/**
	 * The image of the label UPS made for the box.
	 *
	 * @throws IncompleteDataException the box has no label
	 * @throws IllegalStateException the label image can't be read
	 */
	@Override
	@NotNull
	public UnformattedImage makeLabel(@NotNull OrderBox box, int dpi) throws IncompleteDataException {
		// dpi is not used; the image is the stored label as UPS made it.
		return readLabelFile(box, LABEL_FILE);
	}

	/**
	 * Voids the shipments of the order's boxes with UPS.
	 *
	 * @throws IllegalStateException UPS refused or couldn't be reached, or there is no account
	 */
	@Override
	public void voidImpl(@NotNull Order order) {
		try {
			UPSAccount account = getAccount(order);
			ShippingService service = new ShippingService(account.isTestEnvironment(), account.getAccessLicenseNumber(),
					account.getUsername(), account.getPassword());
			// Boxes without a shipment id are skipped. Each voided box loses its id and label file
			// at once, so if a later box fails, a repeated void only retries the boxes still
			// holding an id.
			for (OrderBox box : order.getBoxes()) {
				String shipmentId = box.getCustom(SHIPMENT_ID);
				if (shipmentId == null || shipmentId.isEmpty())
					continue;
				service.voidShipment(shipmentId);
				box.setCustom(SHIPMENT_ID, null);
				box.setCustom(LABEL_FILE, null);
			}
		} catch (IncompleteDataException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch (UPSException e) {
			throw new IllegalStateException(e.getReadableMessage(), e);
		}
	}

	@Override
	public boolean hasTrackingWindow() {
		return true;
	}
}
