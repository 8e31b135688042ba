package com.selsavio.cordage.plugins;

import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.Accounts;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBTimeOfDay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A module that ships orders with a carrier: the ship vias it handles, its ship types and package
 * types, its accounts, the labels it makes and the checks it runs before shipping.
 */
public abstract class ShippingModule extends Plugin implements Shipper {

	/**
	 * These are the keys the values are stored under. Renaming one leaves the values already saved
	 * under the old key unread.
	 */
	private static final String APPLY_ADDRESS_VALIDATION = "APPLY_ADDRESS_VALIDATION";
	private static final String DAILY_SHIP_TIME = "DAILY_SHIP_TIME";

	/**
	 * Set by subclasses in initialize; when none is set the host's default UI is used.
	 */
	@Nullable
	protected ShippingModuleUIProvider shippingModuleUIProvider;
	/**
	 * Made on first use and guarded by the lock of getBoxShipQueue and deinitialize. It is null
	 * again after deinitialize.
	 */
	@Nullable
	private OrderShipQueue shipQueue;

	/**
	 * Makes what one box needs to ship with the carrier (its label).
	 */
	protected interface BoxShipper {
		/**
		 * An exception fails the whole order, and the boxes after the failing one are not shipped.
		 */
		void ship(@NotNull OrderBox box) throws Exception;
	}

	/**
	 * The carrier's name as shown in ship vias and messages.
	 */
	public abstract String getShipName();

	/**
	 * The name used in window titles.
	 */
	@NotNull
	public String getNameForTitles() {
		return getShipName();
	}

	/**
	 * The ship vias of orders this module ships; by default only its ship name.
	 */
	@NotNull
	public String[] getShipVias() {
		// hasShipVia and getShipTypes(DBString) both read this list, so subclasses that handle
		// more vias override it here.
		return new String[] { getShipName() };
	}

	/**
	 * Whether the module ships orders with the given ship via (compared without case).
	 */
	public boolean hasShipVia(@Nullable String shipVia) {
		for (String via : getShipVias()) {
			// equalsIgnoreCase is false for null, so a null via matches no module.
			if (via.equalsIgnoreCase(shipVia)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether this is the stand-in of orders whose ship via no module handles.
	 */
	public boolean isUnknown() {
		return false;
	}

	/**
	 * Every ship type of the module; none by default.
	 */
	@NotNull
	public ShipType[] getAllShipTypes() {
		return new ShipType[0];
	}

	/**
	 * The ship types possible for the order.
	 */
	@NotNull
	public ShipType[] getShipTypes(@NotNull Order o) {
		return getAllShipTypes();
	}

	/**
	 * The ship types of the given ship via; all of them for a via this module handles, else none.
	 */
	@NotNull
	public ShipType[] getShipTypes(@NotNull DBString shipVia) {
		// The via is read with a null default, and hasShipVia accepts null.
		return hasShipVia(shipVia.toString(null)) ? getAllShipTypes() : new ShipType[0];
	}

	/**
	 * The ship type of the given name: one of the module's, or a ship type of the user's own
	 * when the module has none of that name.
	 */
	@NotNull
	public ShipType getShipType(@NotNull DBString name) {
		for (ShipType shipType : getAllShipTypes()) {
			if (shipType.getName().equals(name)) {
				return shipType;
			}
		}
		// An unmatched name makes a new ship type on each call. It is never added to
		// getAllShipTypes.
		return new ShipType(name.toString(""));
	}

	/**
	 * The package types of the module.
	 */
	@NotNull
	public String[] getPackageTypes() {
		return new String[0];
	}

	@Override
	@NotNull
	public String[] getPackageTypes(@Nullable Order order) {
		// The order is ignored here. Modules whose package types depend on the order override this
		// method.
		return getPackageTypes();
	}

	/**
	 * The delivery confirmation a box ships with.
	 */
	@NotNull
	public DeliveryConfirmationType getDeliveryConfirmation(@NotNull OrderBox box) {
		// Callers may only ask modules that override this, or they get an exception.
		throw new UnsupportedOperationException(getShipName() + " has no delivery confirmation.");
	}

	/**
	 * The mark printed on a box's label to show the carrier's own insurance of the box; unset for
	 * modules whose labels show none.
	 */
	@NotNull
	public DBString getInsuranceValueIndicator(@NotNull OrderBox box) {
		return DBString.of();
	}

	/**
	 * The UI part of the module, made by the host's default factory when the module sets none.
	 */
	@NotNull
	public ShippingModuleUIProvider getShippingModuleUIProvider() {
		// The UI is made once and kept. It gets the active account as it is at that moment, and
		// base rules whose list is empty.
		if (shippingModuleUIProvider == null) {
			shippingModuleUIProvider = DefaultShippingModuleUIFactoryProvider.getInstance().getShippingModuleUIFactory()
					.makeShippingModuleUI(this, getActiveAccount(), new ShippingModuleRules());
		}
		return shippingModuleUIProvider;
	}

	/**
	 * Builds the shipping queue of the module; by default its boxes need nothing from the carrier
	 * when shipping (their labels are made when printed). Modules that make labels when shipping
	 * override this.
	 */
	@NotNull
	public ShippingModuleQueueBuilder getQueueBuilder() {
		// A new BoxShipper is made on each call, but only the first one is used, because the queue
		// is kept once built.
		return getBoxShipQueue(new BoxShipper() {
			public void ship(@NotNull OrderBox box) {
			}
		});
	}

	/**
	 * The module's shipping queue, made on first use: it ships an order by having the shipper ship
	 * each of its boxes. The queue is shut down when the module is unloaded.
	 */
	@NotNull
	protected synchronized ShippingModuleQueueBuilder getBoxShipQueue(@NotNull final BoxShipper shipper) {
		// Once a queue exists, a later shipper is ignored. A new queue is built only after
		// deinitialize.
		if (shipQueue == null)
			shipQueue = new OrderShipQueue(this, new OrderShipQueue.OrderShipper() {
				public boolean ship(@NotNull Order order) throws Exception {
					for (OrderBox box : order.getBoxes())
						shipper.ship(box);
					// The order counts as shipped only after every box is done. An exception from
					// a box passes up to the queue.
					return true;
				}
			});
		return shipQueue;
	}

	@Override
	public synchronized void deinitialize() {
		// The queue is shut down and cleared before the superclass unloads, so the next
		// getBoxShipQueue builds a fresh one.
		if (shipQueue != null)
			shipQueue.shutdown();
		shipQueue = null;
		super.deinitialize();
	}

	/**
	 * Keeps a label image the carrier made for a box in the module's labels folder, named by the
	 * order's true id and the box number.
	 *
	 * @param extension the ending of the image's file type, e.g. "png"
	 * @return the file written
	 * @throws IOException the folder can't be made or the file can't be written
	 */
	@NotNull
	protected File writeLabelFile(@NotNull OrderBox box, @NotNull byte[] image, @NotNull String extension) throws IOException {
		// For example, true id 1042, box 2 and "png" give labels/1042-2.png. Writing the same box
		// again replaces that file.
		File file = new File(new File(getFolder(), "labels"), box.getOrder().getTrueIdLong() + "-" + box.getBoxNumber() + "." + extension);
		File folder = file.getParentFile();
		// mkdirs is false when it made nothing, so existence is checked first to tell a folder
		// that already exists from a failure.
		if (!folder.exists() && !folder.mkdirs())
			throw new IOException("Can't create the folder " + folder + ".");
		Files.write(file.toPath(), image);
		return file;
	}

	/**
	 * The label image kept for a box in the file named by its custom field.
	 *
	 * @throws IncompleteDataException the box has no label
	 * @throws IllegalStateException the label image can't be read
	 */
	@NotNull
	protected UnformattedImage readLabelFile(@NotNull OrderBox box, @NotNull String labelFileField) throws IncompleteDataException {
		String path = box.getCustom(labelFileField);
		// Both a missing field and an empty path mean no label was made.
		if (path == null || path.isEmpty())
			throw new IncompleteDataException("No " + getShipName() + " label was made for this package.");
		try {
			BufferedImage image = ImageIO.read(new File(path));
			// ImageIO.read returns null when no reader knows the file's format.
			if (image == null)
				throw new IllegalStateException("The " + getShipName() + " label " + path + " can't be read.");
			return new UnformattedImage(image);
		} catch (IOException e) {
			// Read failures are wrapped unchecked, so callers declare only
			// IncompleteDataException.
			throw new IllegalStateException("The " + getShipName() + " label " + path + " can't be read: " + e.getMessage(), e);
		}
	}

	/**
	 * Makes the label image of a box.
	 *
	 * @throws IncompleteDataException the order lacks data the label needs.
	 */
	@NotNull
	public UnformattedImage makeLabel(@NotNull OrderBox box, int dpi) throws IncompleteDataException {
		throw new UnsupportedOperationException(getShipName() + " makes no labels.");
	}

	/**
	 * Exports the documents that go with the order's shipment besides its form (for example
	 * customs documents). Modules whose shipments need none have nothing to export.
	 *
	 * @param folder where to export them, null for the module's folder
	 * @throws IncompleteDataException the order lacks data the documents need
	 */
	public void exportAdditionalDocuments(@NotNull Order order, @Nullable File folder) throws IncompleteDataException {
	}

	/**
	 * Checks the order before shipping; issues are reported to the user, and an error stops
	 * shipping.
	 *
	 * @return true when the order can ship.
	 * @throws ShippingModuleGeneralImpossibilityException nothing can ship with this module now.
	 */
	public boolean verifyAndMakeWarnings(@NotNull Order o) throws ShippingModuleGeneralImpossibilityException {
		boolean canShip = true;
		for (OrderIssue issue : getShippingModuleUIProvider().getIssues(o)) {
			// Only ERROR stops shipping. The loop goes on after an error so that every issue still
			// reaches the console.
			boolean error = issue.severity == OrderIssue.Severity.ERROR;
			MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Shipping Warnings",
					getShipName() + (error ? " Ship Error" : " Ship Warning"), o + ": " + issue.getMessage());
			if (error) {
				canShip = false;
			}
		}
		return canShip;
	}

	/**
	 * Whether boxes need a weight to ship.
	 */
	public boolean isWeightRequired() {
		return true;
	}

	/**
	 * Order freezers that keep shipped orders from being changed, or null for none.
	 */
	@Nullable
	public Order.Freezer[] getOrderFreezers() {
		// The default is null, not an empty array, so callers must check for null.
		return null;
	}

	/**
	 * Whether the box's shipment can be tracked.
	 */
	public boolean isOrderBoxTrackable(OrderBox box) {
		// The box is ignored by default, so every box is trackable exactly when the module has a
		// tracking window.
		return hasTrackingWindow();
	}

	/**
	 * Whether the module shows tracking information.
	 */
	public boolean hasTrackingWindow() {
		return false;
	}

	/**
	 * Voids the shipment of the order with the carrier.
	 *
	 * @throws UnsupportedOperationException the carrier has no voids.
	 */
	public void voidImpl(@NotNull Order order) {
		throw new UnsupportedOperationException(getShipName() + " can't void shipments.");
	}

	/**
	 * An address validator for the order, or null when the module validates no addresses.
	 */
	@Nullable
	public OrderAddressValidator createOrderAddressValidator(@NotNull Order order, boolean bypassUpdate) {
		return null;
	}

	/**
	 * The custom order property that marks an order's address as not to be validated with this
	 * module.
	 */
	@NotNull
	public String getBypassAddressValidationPropName() {
		// Each character outside A-Z and 0-9 becomes one underscore, so "A & B" gives
		// "BYPASS_AV_A___B". Ship names that differ only in such characters share the same
		// property.
		return "BYPASS_AV_" + getShipName().toUpperCase().replaceAll("[^A-Z0-9]", "_");
	}

	/**
	 * The custom order property that holds a shipping address suggested by this module's address
	 * validation, kept for the user to review.
	 */
	@NotNull
	public String getPendingAddressPropName() {
		return "PENDING_AV_" + getShipName().toUpperCase().replaceAll("[^A-Z0-9]", "_");
	}

	public boolean isApplyAddressValidation() {
		// An unset setting reads as false.
		return Boolean.parseBoolean(getSetting(APPLY_ADDRESS_VALIDATION, "false"));
	}

	public void setApplyAddressValidation(boolean apply) {
		setSetting(APPLY_ADDRESS_VALIDATION, String.valueOf(apply));
	}

	/**
	 * The account the module uses (the one last activated, else its first), or
	 * Accounts.NO_ACCOUNT when it has none.
	 */
	@NotNull
	public Account getActiveAccount() {
		if (hasAccount()) {
			// The first active account in getAccounts order wins. If none is active, NO_ACCOUNT is
			// returned.
			for (Account account : getAccounts()) {
				if (account.isActive()) {
					return account;
				}
			}
		}
		return Accounts.NO_ACCOUNT;
	}

	/**
	 * Whether the module ships in its carrier's test environment (with its active account's
	 * setting).
	 */
	public boolean isTestMode() {
		// hasAccount is checked first, so NO_ACCOUNT is never asked for its environment.
		return hasAccount() && getActiveAccount().isTestEnvironment();
	}

	/**
	 * The amounts of postage the user can buy, for modules that sell postage.
	 */
	@NotNull
	public String[] getPostagePurchaseAmounts() {
		throw new UnsupportedOperationException(getShipName() + " sells no postage.");
	}

	/**
	 * The postage balance of the account, for modules that sell postage.
	 */
	@NotNull
	public DBMoney getPostageBalance(@NotNull ShipperPostageAccount account) throws Exception {
		throw new UnsupportedOperationException(getShipName() + " sells no postage.");
	}

	/**
	 * The reply to a postage purchase; the modules that sell postage add what their service says.
	 */
	public static class PurchaseResult {
		/** true when the purchase went through or is pending */
		public boolean isSuccessful;
	}

	/**
	 * Buys postage for the account, for modules that sell postage.
	 */
	@NotNull
	public PurchaseResult purchasePostage(@NotNull ShipperPostageAccount account, @NotNull DBMoney amount) throws Exception {
		throw new UnsupportedOperationException(getShipName() + " sells no postage.");
	}

	/**
	 * Whether the module is ready to ship: it has no accounts or its active account is
	 * configured.
	 */
	public boolean isConfigured() {
		// A module without accounts always counts as configured.
		return !hasAccount() || getActiveAccount().isConfigured();
	}

	/**
	 * Opens the account settings of the module.
	 */
	public void showAccountSettings() {
		getShippingModuleUIProvider().showSettingsView(this);
	}

	/**
	 * The time of day after which shipments are dated the next day.
	 */
	@NotNull
	public DBTimeOfDay getDefaultDailyShipTime() {
		// 17:00:00 is the default.
		return DBTimeOfDay.of(17, 0, 0);
	}

	@NotNull
	public DBTimeOfDay getDailyShipTime() {
		String value = getSetting(DAILY_SHIP_TIME);
		if (value == null) {
			return getDefaultDailyShipTime();
		}
		// Stored as "HH:mm:ss".
		String[] parts = value.split(":");
		// For example, "08:30:00" gives 8, 30 and 0. Text without three numeric parts throws.
		return DBTimeOfDay.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	public void setDailyShipTime(@Nullable DBTimeOfDay dailyShipTime) {
		// A null or unset time is stored as null, which reads back as the default. Otherwise
		// getDailyShipTime expects DBTimeOfDay.toString to give three colon-separated numbers.
		setSetting(DAILY_SHIP_TIME, dailyShipTime != null && dailyShipTime.isSet() ? dailyShipTime.toString() : null);
	}
}
