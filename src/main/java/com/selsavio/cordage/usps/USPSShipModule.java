package com.selsavio.cordage.usps;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleGeneralImpossibilityException;
import com.selsavio.cordage.plugins.ShippingModuleQueueBuilder;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.usps.USPSShipModulePluginUI;
import com.selsavio.usps.USPSShipModuleUI;

import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shipping module for domestic USPS delivery confirmation labels made through the USPS web tools.
 * Its labels carry no postage, so the user is warned before each order ships.
 */
public class USPSShipModule extends ShippingModule {

	@NotNull
	public static final String SHIP_NAME = "USPS";

	/** The services, with the names the web tools take for them. */
	@NotNull
	private static final String[][] SERVICES = { { "First-Class Mail", "First Class" }, { "Priority Mail", "Priority" },
			{ "Parcel Select Ground", "Parcel Select" }, { "Media Mail", "Media Mail" }, { "Library Mail", "Library Mail" } };
	/**
	 * Built from SERVICES, so it must be declared after it. A static field read before its
	 * initializer runs is still null.
	 */
	@NotNull
	private static final ShipType[] SHIP_TYPES = shipTypes();

	/** The custom field of a box that names the file its label image is kept in. */
	public static final String LABEL_FILE = "USPS_LABEL_FILE";
	@NotNull
	private static final String[] PACKAGE_TYPES = { "Package", "Large Envelope or Flat", "Letter",
			"Flat Rate Envelope", "Padded Flat Rate Envelope", "Small Flat Rate Box", "Medium Flat Rate Box",
			"Large Flat Rate Box", "Regional Rate Box A", "Regional Rate Box B", "Large Package" };

	@Nullable
	private static volatile USPSShipModule instance;
	@Nullable
	private static AccountType accountType;

	public USPSShipModule() {
		// The last module made replaces any earlier one, and the warning's kept choice is read
		// from it.
		instance = this;
	}

	/** @return the USPS module made last, null if there is none */
	@Nullable
	public static USPSShipModule findInstance() {
		return instance;
	}

	@NotNull
	private static ShipType[] shipTypes() {
		ShipType[] types = new ShipType[SERVICES.length];
		for (int i = 0; i < SERVICES.length; i++)
			types[i] = new ShipType(DBString.of(SERVICES[i][0]), DBString.of(SERVICES[i][0]), true);
		return types;
	}

	@NotNull
	public String getName() {
		return "USPS Shipping Module";
	}

	@NotNull
	public String getDescription() {
		return "Prints USPS labels without postage through the USPS web tools.";
	}

	@NotNull
	public String getShipName() {
		return SHIP_NAME;
	}

	@NotNull
	public String getDebugName() {
		return "USPS API Shipping Module V" + getVersion();
	}

	@Override
	public AccountType getAccountType() {
		// Built once under the class lock. If the factory isn't set yet this throws, and the next
		// call tries again.
		synchronized (USPSShipModule.class) {
			if (accountType == null)
				accountType = USPSAccountTypeFactoryProvider.getInstance().getAccountTypeFactory()
						.makeAccountType(SHIP_NAME, "/com/selsavio/images/icons/USPSLogo.png", "/com/selsavio/images/icons/USPSLogo.png");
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
		return new USPSAccount(configuration, this);
	}

	@Override
	@NotNull
	public ShipType[] getAllShipTypes() {
		// Returns a copy, so callers can't change the shared array.
		return SHIP_TYPES.clone();
	}

	/**
	 * The domestic services; labels for abroad aren't made.
	 */
	@Override
	@NotNull
	public ShipType[] getShipTypes(@NotNull Order o) {
		// International orders get no services, so this module offers nothing for them.
		return CoreOrderService.isInternational(o) ? new ShipType[0] : SHIP_TYPES.clone();
	}

	@NotNull
	@Override
	public ShippingModuleQueueBuilder getQueueBuilder() {
		return getBoxShipQueue(this::makeLabelFile);
	}

	@Override
	public boolean initialize() {
		pluginUI = new USPSShipModulePluginUI(this);
		shippingModuleUIProvider = new USPSShipModuleUI();
		return super.initialize();
	}

	/**
	 * Has USPS make the box's label and keeps its image in the module's folder; the box gets the
	 * label's tracking number.
	 *
	 * @throws IncompleteDataException the order lacks a USPS service, an address or a weight
	 * @throws IOException USPS refused the label or couldn't be reached
	 */
	private void makeLabelFile(@NotNull OrderBox box) throws IncompleteDataException, IOException {
		// All checks run before USPS is asked, so no label is requested for incomplete data.
		Order order = box.getOrder();
		String service = null;
		String shipType = CoreOrderService.getModulesShipType(order).getName().toString();
		for (String[] s : SERVICES)
			if (s[0].equals(shipType))
				service = s[1];
		if (service == null)
			throw new IncompleteDataException("Choose a USPS service as the order's Ship Type.");
		OrderAddress from = order.getEffectiveFromAddress();
		if (from == null)
			throw new IncompleteDataException("Missing From address.");
		OrderAddress to = order.getShippingAddress();
		if (to == null)
			throw new IncompleteDataException("Missing Shipping address.");
		DBWeight weight = CoreOrderBoxService.getEffectiveWeight(box);
		// A zero weight is refused like an unset one.
		if (!weight.isSet() || weight.isZero())
			throw new IncompleteDataException("Missing package weight.");
		// Rounded up to whole ounces: 2.1 oz becomes 3, and 1 lb 0.5 oz (16.5 oz) becomes 17.
		int ounces = weight.getValue(DBWeight.Unit.OZ).setScale(0, RoundingMode.UP).intValue();

		USPSWebTools.Label label = new USPSWebTools().deliveryConfirmationLabel(from, to, service, ounces);
		// The tracking number and file name are set only after the image is written, so a failed
		// write leaves the box with neither.
		File file = writeLabelFile(box, label.image, "tif");
		box.setTrackingNumber(DBString.of(label.trackingNumber));
		box.setCustom(LABEL_FILE, file.getPath());
	}

	/**
	 * The image of the label USPS made for the box.
	 *
	 * @throws IncompleteDataException the box has no label
	 * @throws IllegalStateException the label image can't be read
	 */
	@Override
	@NotNull
	public UnformattedImage makeLabel(@NotNull OrderBox box, int dpi) throws IncompleteDataException {
		// Reads the file named by LABEL_FILE, so makeLabelFile must have run for this box first.
		return readLabelFile(box, LABEL_FILE);
	}

	@Override
	@NotNull
	public String[] getPackageTypes() {
		return PACKAGE_TYPES.clone();
	}

	/**
	 * Besides the usual checks, warns that the label carries no postage; the order ships only when
	 * the user (or the kept choice) says so.
	 */
	@Override
	public boolean verifyAndMakeWarnings(@NotNull Order o) throws ShippingModuleGeneralImpossibilityException {
		// When the usual checks fail, the warning isn't shown.
		if (!super.verifyAndMakeWarnings(o))
			return false;
		// A new warning is made each time. This throws IllegalStateException when no factory was
		// set.
		CoreUspsWarningForPostageShipments warning = UspsWarningForPostageShipmentsFactoryProvider.getInstance()
				.getUspsWarningForPostageShipmentsFactory().makeUspsWarningForPostageShipments();
		warning.run(o);
		return warning.isShipped();
	}

	@Override
	public boolean hasTrackingWindow() {
		return true;
	}
}
