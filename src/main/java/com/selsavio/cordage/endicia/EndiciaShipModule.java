package com.selsavio.cordage.endicia;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.endicia.ws.EndiciaService;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.EndiciaShipModuleRules;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.ShipperPostageAccount;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleQueueBuilder;
import com.selsavio.cordage.plugins.ShippingModuleUIProvider;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.util.Base64;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.orders.CoreOrderService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shipping module that buys USPS postage and prints labels through an Endicia account; it also
 * makes SCAN forms, buys postage and asks refunds of voided labels.
 */
public class EndiciaShipModule extends ShippingModule implements EndiciaShipper {

	@NotNull
	public static final String SHIP_NAME = "Endicia";
	/**
	 * Both ship vias are returned by getShipVias, so orders naming either one ship through this
	 * module.
	 */
	@NotNull
	public static final String SHIP_VIA_USPS = "Endicia USPS";

	/** The box's custom field naming the file of its label image. */
	@NotNull
	public static final String LABEL_FILE = "ENDICIA_LABEL_FILE";

	/**
	 * Module settings of an account signed up for and not added yet; all three are written
	 * together, and getTemporaryAccountSettings gives null unless all three are set.
	 */
	private static final String TEMP_ACCOUNT_ID = "TEMP_ACCOUNT_ID";
	private static final String TEMP_GENERATED_PASS_PHRASE = "TEMP_GENERATED_PASS_PHRASE";
	private static final String TEMP_USER_PASS_PHRASE = "TEMP_USER_PASS_PHRASE";

	/**
	 * The mail pieces any mail class takes.
	 */
	@NotNull
	private static final String[] GENERAL_SHAPES = { "Parcel", "Letter", "Flat", "Card", "LargeParcel", "IrregularParcel" };
	/**
	 * Flat rate envelopes, for Priority Mail and Priority Mail Express.
	 */
	@NotNull
	private static final String[] FLAT_RATE_ENVELOPES = { "FlatRateEnvelope", "FlatRateLegalEnvelope", "FlatRatePaddedEnvelope" };
	/**
	 * Flat rate boxes, for Priority Mail only.
	 */
	@NotNull
	private static final String[] FLAT_RATE_BOXES = { "SmallFlatRateBox", "MediumFlatRateBox", "LargeFlatRateBox" };

	/**
	 * Offered purchase amounts, as text; callers get a copy.
	 */
	@NotNull
	private static final String[] POSTAGE_PURCHASE_AMOUNTS = { "10", "25", "50", "100", "250", "500", "1000" };

	/**
	 * A USPS mail class offered through Endicia, with the code the label server takes.
	 */
	public static class EndiciaShipType extends ShipType {
		/**
		 * The code the label server takes; the name is what is shown and what an order's ship type
		 * is matched against.
		 */
		@NotNull
		private final String mailClass;
		private final boolean international;

		EndiciaShipType(@NotNull String name, @NotNull String mailClass, boolean international) {
			super(DBString.of(name), DBString.of(name), true);
			this.mailClass = mailClass;
			this.international = international;
		}

		@NotNull
		public String getMailClass() {
			return mailClass;
		}

		public boolean isInternational() {
			return international;
		}
	}

	/**
	 * The names must stay exact: getEndiciaShipType matches them against the order's ship type,
	 * and getPackageTypes tests the "Priority Mail" prefix.
	 */
	public static final EndiciaShipType PRIORITY_EXPRESS = new EndiciaShipType("Priority Mail Express", "PriorityExpress", false);
	public static final EndiciaShipType PRIORITY = new EndiciaShipType("Priority Mail", "Priority", false);
	public static final EndiciaShipType FIRST_CLASS = new EndiciaShipType("First-Class Mail", "First", false);
	public static final EndiciaShipType PARCEL_SELECT = new EndiciaShipType("Parcel Select", "ParcelSelect", false);
	public static final EndiciaShipType MEDIA_MAIL = new EndiciaShipType("Media Mail", "MediaMail", false);
	public static final EndiciaShipType LIBRARY_MAIL = new EndiciaShipType("Library Mail", "LibraryMail", false);
	public static final EndiciaShipType PRIORITY_EXPRESS_INTERNATIONAL = new EndiciaShipType("Priority Mail Express International", "PriorityMailExpressInternational", true);
	public static final EndiciaShipType PRIORITY_INTERNATIONAL = new EndiciaShipType("Priority Mail International", "PriorityMailInternational", true);
	public static final EndiciaShipType FIRST_CLASS_INTERNATIONAL = new EndiciaShipType("First-Class Mail International", "FirstClassMailInternational", true);
	public static final EndiciaShipType FIRST_CLASS_PACKAGE_INTERNATIONAL = new EndiciaShipType("First-Class Package International Service", "FirstClassPackageInternationalService", true);

	/**
	 * Only these mail classes are recognized; getShipTypes keeps this order.
	 */
	@NotNull
	private static final EndiciaShipType[] SHIP_TYPES = { PRIORITY_EXPRESS, PRIORITY, FIRST_CLASS, PARCEL_SELECT, MEDIA_MAIL, LIBRARY_MAIL,
			PRIORITY_EXPRESS_INTERNATIONAL, PRIORITY_INTERNATIONAL, FIRST_CLASS_INTERNATIONAL, FIRST_CLASS_PACKAGE_INTERNATIONAL };

	/**
	 * The account number and pass phrases of an account signed up for through the program but not
	 * added yet: the server's account starts with the generated pass phrase, which is changed to the
	 * user's own when the account is added.
	 */
	public static class EndiciaTempAccountSettings {
		@NotNull
		public final String accountId;
		@NotNull
		public final String generatedPassPhrase;
		@NotNull
		public final String userPassPhrase;

		public EndiciaTempAccountSettings(@NotNull String accountId, @NotNull String generatedPassPhrase, @NotNull String userPassPhrase) {
			this.accountId = accountId;
			this.generatedPassPhrase = generatedPassPhrase;
			this.userPassPhrase = userPassPhrase;
		}
	}

	/**
	 * Volatile so a module built on one thread is seen by instance() on others.
	 */
	@Nullable
	private static volatile EndiciaShipModule instance;

	/**
	 * The active account the user interface was made for.
	 */
	@Nullable
	private Account uiAccount;

	public EndiciaShipModule() {
		// Each new module replaces the one instance() returns, so the last one built wins.
		instance = this;
	}

	/**
	 * The loaded Endicia module, null when it isn't loaded.
	 */
	@Nullable
	public static EndiciaShipModule instance() {
		return instance;
	}

	@NotNull
	public String getName() {
		return "Endicia Shipping Module";
	}

	@NotNull
	public String getDescription() {
		return "Prints USPS postage labels through an Endicia account.";
	}

	@NotNull
	@Override
	public String getShipName() {
		return SHIP_NAME;
	}

	/**
	 * Orders of either ship via ship with Endicia: the module's name, and USPS through Endicia.
	 */
	@NotNull
	@Override
	public String[] getShipVias() {
		return new String[] { SHIP_NAME, SHIP_VIA_USPS };
	}

	@NotNull
	@Override
	public String getDebugName() {
		return "Endicia Shipping Module V" + getVersion();
	}

	@Override
	public boolean initialize() {
		// Throws IllegalStateException when the plugin UI factory hasn't been set yet.
		pluginUI = EndiciaPluginUIFactoryProvider.getInstance().getPluginUIFactory().makePluginUI(this);
		return super.initialize();
	}

	@Override
	public AccountType getAccountType() {
		return EndiciaAccount.ENDICIA_ACCOUNT_TYPE;
	}

	@Override
	public boolean hasAccount() {
		return true;
	}

	@Override
	@NotNull
	protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
		return new EndiciaAccount(configuration, this);
	}

	/**
	 * The module's active account, null when it has no Endicia account.
	 */
	@Nullable
	public EndiciaAccount getEndiciaAccount() {
		Account account = getActiveAccount();
		return account instanceof EndiciaAccount ? (EndiciaAccount) account : null;
	}

	/**
	 * The Endicia account the order ships with: the one it names, else the active one.
	 */
	@Nullable
	private EndiciaAccount getEndiciaAccount(@NotNull Order order) {
		Account account = CoreOrderService.getShippingAccount(order);
		// When the order names no Endicia account, this falls back to the active account, while
		// EndiciaOrder falls back to fixed defaults.
		return account instanceof EndiciaAccount ? (EndiciaAccount) account : getEndiciaAccount();
	}

	@Override
	public boolean isRegularEndicia() {
		return true;
	}

	/**
	 * The user interface of the module for its active account; made again when the active account
	 * has changed.
	 */
	@NotNull
	@Override
	public synchronized ShippingModuleUIProvider getShippingModuleUIProvider() {
		Account active = getActiveAccount();
		// The active account is compared by identity, and the UI is built again whenever it
		// changes. Synchronized so two callers can't build two UIs at once.
		if (shippingModuleUIProvider == null || uiAccount != active) {
			// With no active Endicia account, the UI gets a new account with no stored
			// configuration.
			EndiciaAccount account = active instanceof EndiciaAccount ? (EndiciaAccount) active : new EndiciaAccount(this);
			shippingModuleUIProvider = EndiciaShippingModuleUIFactoryProvider.getInstance().getEndiciaShippingModuleUIFactory()
					.makeShippingModuleUI(this, account, new EndiciaShipModuleRules());
			// The active account itself is kept, not the account built from it, so the next call
			// compares like with like.
			uiAccount = active;
		}
		return shippingModuleUIProvider;
	}

	@Override
	@NotNull
	public ShipType[] getAllShipTypes() {
		// A copy, so callers can't change the shared array.
		return SHIP_TYPES.clone();
	}

	/**
	 * Domestic mail classes for domestic orders, international ones for the others.
	 */
	@Override
	@NotNull
	public ShipType[] getShipTypes(@NotNull Order o) {
		// An order gets only the classes that match it, e.g. an international order gets the four
		// international ones.
		boolean international = CoreOrderService.isInternational(o);
		List<ShipType> types = new ArrayList<ShipType>();
		for (EndiciaShipType type : SHIP_TYPES) {
			if (type.isInternational() == international) {
				types.add(type);
			}
		}
		return types.toArray(new ShipType[types.size()]);
	}

	@NotNull
	@Override
	public String[] getPackageTypes() {
		return getMailpieceShapes();
	}

	/**
	 * Every mail piece shape the label server takes.
	 */
	@NotNull
	public static String[] getMailpieceShapes() {
		// General shapes first, then flat rate envelopes, then flat rate boxes.
		List<String> types = new ArrayList<String>(Arrays.asList(GENERAL_SHAPES));
		types.addAll(Arrays.asList(FLAT_RATE_ENVELOPES));
		types.addAll(Arrays.asList(FLAT_RATE_BOXES));
		return types.toArray(new String[types.size()]);
	}

	/**
	 * The mail pieces the order's mail class takes: flat rate envelopes only with Priority Mail and
	 * Priority Mail Express, flat rate boxes only with Priority Mail.
	 */
	@NotNull
	@Override
	public String[] getPackageTypes(@Nullable Order order) {
		if (order == null) {
			return getPackageTypes();
		}
		// An order with no ship type gets the general shapes only.
		String shipType = CoreOrderService.getEffectiveShipType(order).toString("");
		List<String> types = new ArrayList<String>(Arrays.asList(GENERAL_SHAPES));
		// Prefix tests, so the international classes count as well: "Priority Mail International"
		// gets envelopes and boxes, while "Priority Mail Express International" gets envelopes
		// only.
		if (shipType.startsWith("Priority Mail")) {
			types.addAll(Arrays.asList(FLAT_RATE_ENVELOPES));
			if (!shipType.startsWith(PRIORITY_EXPRESS.getName().toString())) {
				types.addAll(Arrays.asList(FLAT_RATE_BOXES));
			}
		}
		return types.toArray(new String[types.size()]);
	}

	/**
	 * The box's own confirmation when it has one, else delivery confirmation when the account asks
	 * for it on every package.
	 */
	@NotNull
	@Override
	public DeliveryConfirmationType getDeliveryConfirmation(@NotNull OrderBox box) {
		DeliveryConfirmationType type = box.getShipOptions().getConfirmationType();
		// Null and NOT_SET both count as no choice on the box.
		if (type != null && type != DeliveryConfirmationType.NOT_SET) {
			return type;
		}
		EndiciaAccount account = getEndiciaAccount(box.getOrder());
		// The account setting can only add confirmation with no signature required; without it the
		// result is NOT_SET.
		return account != null && account.isDeliveryConfirmation() ? DeliveryConfirmationType.NO_SIGNATURE_REQUIRED
				: DeliveryConfirmationType.NOT_SET;
	}

	@NotNull
	@Override
	public ShippingModuleQueueBuilder getQueueBuilder() {
		// Each queued box goes through makeLabelFile.
		return getBoxShipQueue(this::makeLabelFile);
	}

	/**
	 * Buys the box's postage from the label server and keeps its label image in the module's
	 * folder. The box gets the tracking number and the postage charged, and the account its new
	 * balance.
	 *
	 * @throws IncompleteDataException there is no configured account, or Endicia doesn't offer the
	 * order's ship type
	 * @throws EndiciaException the label server refused the label or couldn't be reached
	 */
	private void makeLabelFile(@NotNull OrderBox box) throws IncompleteDataException, EndiciaException, IOException {
		Order order = box.getOrder();
		EndiciaAccount account = getEndiciaAccount(order);
		// Checked before anything else, so no request is sent without a configured account.
		if (account == null || !account.isConfigured()) {
			throw new IncompleteDataException("No Endicia account is set up. Use the Settings... menu option to configure the Endicia module.");
		}
		EndiciaShipType shipType = getEndiciaShipType(order);
		if (shipType == null) {
			throw new IncompleteDataException("Endicia doesn't offer the ship type " + CoreOrderService.getEffectiveShipType(order) + ".");
		}
		EndiciaOrder endiciaOrder = new EndiciaOrder(order);
		// The box's package type, else the account default, else "Parcel".
		String shape = box.getPackageType().isNotEmpty() ? box.getPackageType().toString() : account.getEffectiveDefaultPackageType();
		// The order's post office zip code, else the account's, else the default one.
		DBString poZipCode = order.getPoZipCode().isNotEmpty() ? order.getPoZipCode() : account.getEffectivePoZipCode();
		EndiciaService.Label label = new EndiciaService(account).getPostageLabel(box, shipType.getMailClass(), shape,
				endiciaOrder.getEffectiveSortType(), endiciaOrder.getEffectiveEntryFacility(), poZipCode,
				getDeliveryConfirmation(box), shipType.isInternational(), (Integer) Preferences.get(RegistryKey.THERMAL_PRINT_DPI));
		// The label image comes base64 encoded and is written as PNG before the box changes; an
		// IOException here leaves the box without a tracking number or cost.
		File file = writeLabelFile(box, Base64.base64Decode(label.base64Image), "png");
		box.setTrackingNumber(DBString.of(label.trackingNumber));
		box.setActualShipCost(label.finalPostage);
		box.setCustom(LABEL_FILE, file.getPath());
		// An unset balance keeps the account's last known one.
		if (label.postageBalance.isSet()) {
			account.setPostageBalance(label.postageBalance);
		}
		// A test mode account marks the order as test; nothing here clears the mark.
		if (account.isTestMode()) {
			order.setTestMode(true);
		}
	}

	/**
	 * The image of the label bought for the box when it shipped.
	 *
	 * @throws IncompleteDataException the box has no label
	 * @throws IllegalStateException the label image can't be read
	 */
	@NotNull
	@Override
	public UnformattedImage makeLabel(@NotNull OrderBox box, int dpi) throws IncompleteDataException {
		// No postage is bought here; the label is read from the file named in the box's LABEL_FILE
		// field.
		return readLabelFile(box, LABEL_FILE);
	}

	@Nullable
	private static EndiciaShipType getEndiciaShipType(@NotNull Order order) {
		DBString name = CoreOrderService.getEffectiveShipType(order);
		for (EndiciaShipType type : SHIP_TYPES) {
			// Exact name match, so a ship type outside SHIP_TYPES gives null.
			if (type.getName().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Asks the refund of the postage of the order's labels.
	 */
	@Override
	public void voidImpl(@NotNull Order order) {
		EndiciaAccount account = getEndiciaAccount(order);
		if (account == null) {
			throw new IllegalStateException("No Endicia account to void the shipment with.");
		}
		List<String> trackingNumbers = new ArrayList<String>();
		for (OrderBox box : order.getBoxes()) {
			// Boxes with no tracking number are skipped; if none has one, no request is sent.
			DBString trackingNumber = CoreOrderBoxService.getEffectiveTrackingNumber(box);
			if (trackingNumber.isNotEmpty()) {
				trackingNumbers.add(trackingNumber.toString());
			}
		}
		if (trackingNumbers.isEmpty()) {
			return;
		}
		try {
			new EndiciaService(account).requestRefund(trackingNumbers);
		} catch (EndiciaException e) {
			// voidImpl declares no checked exceptions, so the failure is rethrown unchecked with
			// the server's message.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public boolean hasTrackingWindow() {
		return true;
	}

	@NotNull
	@Override
	public String[] getPostagePurchaseAmounts() {
		// A copy, so callers can't change the shared array.
		return POSTAGE_PURCHASE_AMOUNTS.clone();
	}

	/**
	 * Fetches the account's postage balance from the label server.
	 */
	@NotNull
	@Override
	public DBMoney getPostageBalance(@NotNull ShipperPostageAccount account) throws EndiciaException {
		// Only Endicia accounts are taken; any other type throws ClassCastException.
		EndiciaAccount endiciaAccount = (EndiciaAccount) account;
		endiciaAccount.setUpdating();
		EndiciaAccountStatus status = new EndiciaService(endiciaAccount).getAccountStatus();
		// An OK status without a balance also counts as a failure; the account gets the error
		// before the exception is thrown.
		if (!status.isOk() || status.postageBalance == null) {
			endiciaAccount.setError(status.errorMessage);
			throw new EndiciaException(status.code, status.errorMessage);
		}
		endiciaAccount.setPostageBalance(status.postageBalance);
		return status.postageBalance;
	}

	/**
	 * Buys postage for the account; a refused purchase throws, with the server's reason.
	 */
	@NotNull
	@Override
	public PurchaseResult purchasePostage(@NotNull ShipperPostageAccount account, @NotNull DBMoney amount) throws EndiciaException {
		EndiciaAccount endiciaAccount = (EndiciaAccount) account;
		DBMoney balance = new EndiciaService(endiciaAccount).buyPostage(amount);
		// An unset balance keeps the account's last known one.
		if (balance.isSet()) {
			endiciaAccount.setPostageBalance(balance);
		}
		PurchaseResult result = new PurchaseResult();
		// Only reached when buyPostage didn't throw.
		result.isSuccessful = true;
		return result;
	}

	/**
	 * The settings of an account signed up for and not added yet, null when there is none.
	 */
	@Nullable
	public EndiciaTempAccountSettings getTemporaryAccountSettings() {
		String accountId = getSetting(TEMP_ACCOUNT_ID);
		String generatedPassPhrase = getSetting(TEMP_GENERATED_PASS_PHRASE);
		String userPassPhrase = getSetting(TEMP_USER_PASS_PHRASE);
		// Partly stored settings count as none.
		if (accountId == null || generatedPassPhrase == null || userPassPhrase == null) {
			return null;
		}
		return new EndiciaTempAccountSettings(accountId, generatedPassPhrase, userPassPhrase);
	}

	/**
	 * Keeps the settings of an account signed up for until it is added; null forgets them.
	 */
	public void storeTemporaryAccountSettings(@Nullable EndiciaTempAccountSettings settings) {
		// Null clears all three settings, so getTemporaryAccountSettings gives null afterwards.
		setSetting(TEMP_ACCOUNT_ID, settings != null ? settings.accountId : null);
		setSetting(TEMP_GENERATED_PASS_PHRASE, settings != null ? settings.generatedPassPhrase : null);
		setSetting(TEMP_USER_PASS_PHRASE, settings != null ? settings.userPassPhrase : null);
	}
}
