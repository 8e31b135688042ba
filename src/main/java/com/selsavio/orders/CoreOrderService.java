package com.selsavio.orders;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.ReferenceDefaultContent;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.endicia.EndiciaOrder;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderDataStatus;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.OrderRelationType;
import com.selsavio.cordage.orders.Rate;
import com.selsavio.cordage.orders.RatesInfo;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.shipping.UnknownShippingModule;
import com.selsavio.cordage.taxrate.StateData;
import com.selsavio.cordage.taxrate.TaxRateService;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.OrderBuffer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers for the values of an order that are derived from the order, its shipping module
 * and the settings; they read or change the order passed in.
 */
public class CoreOrderService {
	private static final Logger log = Logger.getLogger(CoreOrderService.class);

	/**
	 * Prefix of the tracking number of a voided box.
	 */
	public static final String VOID_PREFIX = "(VOID) ";

	/**
	 * These are the values of the charges method settings. Any other value, null included, hides
	 * the charge as unset.
	 */
	private static final String CHARGES_IMPORTED = "imported";
	private static final String CHARGES_CALCULATE = "calculate";

	/**
	 * The rates found for orders, by true id.
	 */
	private static final Map<Long, OrderRates> ratesByOrder = new HashMap<>();

	/**
	 * The 32 hex digits of a random UUID are cut to 24, so 96 of its 128 bits remain. Uniqueness
	 * rests on that randomness, since nothing is checked against stored ids.
	 */
	@NotNull
	public static String generateUniqueId() {
		// 24 hexadecimal digits, the width of the unique id columns
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	// ---- ship via and ship type ----

	/**
	 * The order's ship via, else the default ship via of the settings.
	 */
	@NotNull
	public static DBString getEffectiveShipVia(@NotNull Order order) {
		if (order.getShipVia().isNotEmpty()) {
			return order.getShipVia();
		}
		// The default is read on each call and not stored, so an order without a ship via follows
		// later changes of the setting.
		return DBString.of((String) Preferences.get(RegistryKey.SETTINGS_DEFAULT_SHIP_VIA), true);
	}

	/**
	 * The order's ship type, else the default ship type of the settings.
	 */
	@NotNull
	public static DBString getEffectiveShipType(@NotNull Order order) {
		if (order.getShipType().isNotEmpty()) {
			return order.getShipType();
		}
		return DBString.of((String) Preferences.get(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE), true);
	}

	/**
	 * The shipping module of the order's effective ship via; the unknown module for no order.
	 */
	@NotNull
	public static ShippingModule getShippingModule(@Nullable Order order) {
		return order == null ? UnknownShippingModule.getInstance() : CoreShipHandler.getShippingModuleForOrder(order);
	}

	/**
	 * The name the order's shipping module ships under; unset for no order or an unknown ship via.
	 */
	@NotNull
	public static DBString getModulesShipVia(@Nullable Order order) {
		ShippingModule sm = getShippingModule(order);
		return sm.isUnknown() ? DBString.of() : DBString.of(sm.getShipName());
	}

	/**
	 * The ship type of the order's module that the order's effective ship type names; null when
	 * the module offers no such ship type.
	 */
	@Nullable
	public static ShipType getModulesShipType(@Nullable Order order) {
		if (order == null) {
			return null;
		}
		DBString shipType = getEffectiveShipType(order);
		for (ShipType t : getShippingModule(order).getShipTypes(order)) {
			// Name or display name matches, ignoring case. The first match in the module's list
			// wins.
			if (t.getName().equalsIgnoreCase(shipType) || t.getDisplayName().equalsIgnoreCase(shipType)) {
				return t;
			}
		}
		return null;
	}

	/**
	 * A ship type that the order's module does not offer is an error.
	 */
	@NotNull
	public static OrderDataStatus getShipTypeStatus(@NotNull Order order) {
		// The order is also erroneous when the module offers no ship types at all.
		return getModulesShipType(order) == null ? OrderDataStatus.ERRONEOUS : OrderDataStatus.NORMAL;
	}

	/**
	 * The carrier that delivers the order (UPS, FedEx or USPS, whichever shipping service the
	 * ship via uses); the ship via itself for other carriers.
	 */
	@NotNull
	public static DBString getEffectiveShipViaProvider(@NotNull Order order) {
		DBString shipVia = getEffectiveShipVia(order);
		// Locale.US keeps upper-casing of names such as "Endicia" independent of the default
		// locale, whose rules could change the letter i.
		String s = shipVia.toString("").toUpperCase(Locale.US);
		if (s.contains("UPS")) return DBString.of("UPS");
		if (s.contains("FEDEX")) return DBString.of("FedEx");
		if (s.contains("USPS") || s.contains("ENDICIA") || s.contains("STAMPS") || s.contains("EXPRESS1")) return DBString.of("USPS");
		return shipVia;
	}

	/**
	 * The tracking page of the order's carrier for its tracking numbers; empty when the carrier
	 * has no known tracking page or the order no tracking number.
	 */
	@NotNull
	public static String getShipViaProviderTrackingLink(@NotNull Order order) {
		String numbers = getTrackingNumbers(order);
		if (numbers.isEmpty()) {
			return "";
		}
		String provider = getEffectiveShipViaProvider(order).toString("");
		String encoded;
		try {
			// Every JVM supports UTF-8, so the catch cannot be reached. The commas between numbers
			// are sent encoded as %2C.
			encoded = java.net.URLEncoder.encode(numbers, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		if (provider.equals("UPS")) return "https://www.ups.com/track?tracknum=" + encoded;
		if (provider.equals("FedEx")) return "https://www.fedex.com/fedextrack/?trknbr=" + encoded;
		if (provider.equals("USPS")) return "https://tools.usps.com/go/TrackConfirmAction?tLabels=" + encoded;
		return "";
	}

	/**
	 * The tracking numbers of the boxes that have one, separated by commas.
	 */
	@NotNull
	public static String getTrackingNumbers(@NotNull Order order) {
		List<String> numbers = new ArrayList<>();
		for (OrderBox box : order.getBoxes()) {
			String n = CoreOrderBoxService.getEffectiveTrackingNumber(box).toString("").trim();
			if (!n.isEmpty()) {
				numbers.add(n);
			}
		}
		// The numbers are joined with a bare comma, the form the tracking links carry.
		return StringUtils.join(numbers, ",");
	}

	/**
	 * Puts "(VOID) " before the tracking number of every box that has one and is not voided yet.
	 * @param save true to save the order right away
	 */
	public static void markTrackingNumbersAsVoided(@NotNull Order order, boolean save) {
		for (OrderBox box : order.getBoxes()) {
			DBString number = box.getTrackingNumber();
			// Numbers already prefixed are skipped, so repeated calls prefix once. Example: "1Z9"
			// becomes "(VOID) 1Z9".
			if (number.isNotEmpty() && !number.toString().startsWith(VOID_PREFIX)) {
				box.setTrackingNumber(DBString.of(VOID_PREFIX + number.toString()));
			}
		}
		if (save) {
			save(order);
		}
	}

	/**
	 * The account the order ships with: the active account of its shipping module.
	 */
	@Nullable
	public static Account getShippingAccount(@Nullable Order order) {
		return order == null ? null : getShippingModule(order).getActiveAccount();
	}

	/**
	 * Marks the order to ship or not.
	 * @param save true to save the order right away
	 */
	public static void setToShip(@NotNull Order order, boolean toShip, boolean save) {
		int status = order.getTrueStatus();
		// Only the STATUS_TO_SHIP bit changes, and the other status bits stay as they were.
		order.setTrueStatus(toShip ? status | Order.STATUS_TO_SHIP : status & ~Order.STATUS_TO_SHIP);
		if (save) {
			save(order);
		}
	}

	/**
	 * A failed save is logged and not passed on, so callers that asked to save cannot tell that it
	 * failed.
	 */
	private static void save(@NotNull Order order) {
		try {
			OrderBuffer.getInstance().saveOrder(order, true);
		} catch (OrdersExist e) {
			log.error("Unable to save " + order + ".", e);
		}
	}

	// ---- addresses ----

	/**
	 * An order goes abroad when its ship to address is outside the United States.
	 */
	public static boolean isInternational(@Nullable Order order) {
		if (order == null) {
			return false;
		}
		ISOCountry country = OrderAddressService.getCountry(order.getShippingAddress());
		// An address whose country is not found counts as international.
		return country == null || !"US".equals(country.getAlpha2Code());
	}

	public static boolean isDomestic(@NotNull Order order) {
		return !isInternational(order);
	}

	/**
	 * Keeps the address suggested by an address validation for the user to review, or drops the
	 * suggestion when the address is null. Ship to suggestions are kept under the name the
	 * shipping module gives, ship from suggestions under {@link Order#PENDING_FROM_ADDRESS_PROPERTY}.
	 */
	public static void setPendingAddressForReview(@NotNull Order order, @Nullable OrderAddress address, @NotNull DBString type) {
		// Only ship to and ship from types are accepted, and any other type throws. A null address
		// stores null, dropping the suggestion.
		String property;
		if (OrderAddress.SHIPPING_ADDRESS_TYPE.equals(type)) {
			property = getShippingModule(order).getPendingAddressPropName();
		} else if (OrderAddress.FROM_ADDRESS_TYPE.equals(type)) {
			property = Order.PENDING_FROM_ADDRESS_PROPERTY;
		} else {
			throw new IllegalArgumentException("No pending address for address type " + type + ".");
		}
		order.setCustom(property, address == null ? null : OrderAddress.toJSONObject(address).toString());
	}

	@NotNull
	public static DBString getEffectiveContentType(@NotNull Order order) {
		return order.getContentType().isNotEmpty() ? order.getContentType() : Preferences.getInstance().getDefaultContentType();
	}

	@NotNull
	public static DBString getEffectiveEntryFacility(@NotNull Order order) {
		return DBString.of(new EndiciaOrder(order).getEffectiveEntryFacility());
	}

	/**
	 * The first reference of the order: the reference entered on its first box, else what the
	 * reference setting fills in.
	 */
	@NotNull
	public static DBString getEffectiveReference1(@NotNull Order order) {
		return getEffectiveReference(order, OrderBox.CustomNames.REFERENCE_1, RegistryKey.SETTINGS_REFERENCE_DEFAULT);
	}

	@NotNull
	public static DBString getEffectiveReference2(@NotNull Order order) {
		return getEffectiveReference(order, OrderBox.CustomNames.REFERENCE_2, RegistryKey.SETTINGS_REFERENCE_2_DEFAULT);
	}

	@NotNull
	private static DBString getEffectiveReference(@NotNull Order order, @NotNull OrderBox.CustomNames field, @NotNull RegistryKey setting) {
		// Only the first box's reference is used. A missing or empty value falls back to the
		// setting, which is read on each call.
		OrderBox[] boxes = order.getBoxes();
		if (boxes.length > 0) {
			String value = boxes[0].getCustom(field.getName());
			if (value != null && !value.isEmpty()) {
				return DBString.of(value);
			}
		}
		return getReferenceContent(order, (ReferenceDefaultContent) Preferences.get(setting));
	}

	@NotNull
	private static DBString getReferenceContent(@NotNull Order order, @NotNull ReferenceDefaultContent content) {
		OrderItem[] items = order.getItems();
		// CUSTOM_1 and CUSTOM_2 read numeric custom fields 0 and 1. DESCRIPTION and PARTNO use the
		// first item only. Contents not listed give an unset reference.
		switch (content) {
		case ORDER_NUMBER:
			return DBString.of(order.getOrderNumberEffective().toString(null));
		case PO_NUMBER:
			return order.getPoNumber();
		case PRIMARY_ID:
			return DBString.of(order.getId());
		case CUSTOMER_NUMBER:
			return order.getCustomerNumber();
		case QUANTITY:
			return DBString.of(String.valueOf(order.getItemQuantityCount()));
		case DESCRIPTION:
			return items.length > 0 ? items[0].getEffectiveDescription() : DBString.of();
		case MESSAGE:
			return order.getMessage();
		case CUSTOM_TERMS_AND_CONDITIONS:
			return order.getCustomTermsAndConditions();
		case CUSTOM_1:
			return DBString.of(order.getCustom(Order.getNumericCustomFieldName(0)));
		case CUSTOM_2:
			return DBString.of(order.getCustom(Order.getNumericCustomFieldName(1)));
		case GIFT:
			return DBString.of(order.getCustom(Order.CustomNames.GIFT.getName()));
		case PARTNO:
			return items.length > 0 ? items[0].getPartNumber() : DBString.of();
		default:
			return DBString.of();
		}
	}

	// ---- weight ----

	/**
	 * The sum of the effective weights of the boxes; unset when no box has a weight.
	 */
	@NotNull
	public static DBWeight getEffectiveWeight(@NotNull Order order) {
		DBWeight sum = DBWeight.of();
		for (OrderBox box : order.getBoxes()) {
			// Each box weight is its entered weight or its items plus its package.
			DBWeight w = CoreOrderBoxService.getEffectiveWeight(box);
			if (w.isSet()) {
				sum = sum.isSet() ? sum.plus(w) : w;
			}
		}
		return sum;
	}

	// ---- charges ----

	/**
	 * The subtotal as the charges setting asks: imported, calculated from the item prices, or
	 * hidden (unset).
	 */
	@NotNull
	public static DBMoney getEffectiveSubTotal(@NotNull Order order) {
		// The setting is read on every call, so a change applies at once to every order.
		String method = (String) Preferences.get(RegistryKey.CHARGES_SUBTOTAL_METHOD);
		if (CHARGES_IMPORTED.equals(method)) return order.getSubTotal();
		if (CHARGES_CALCULATE.equals(method)) return calculateSubTotal(order);
		return DBMoney.of();
	}

	/**
	 * Shipping and handling as the charges setting asks: imported (the billed ship cost),
	 * calculated from the ship cost (plus the handling markup when that is on), or hidden.
	 */
	@NotNull
	public static DBMoney getEffectiveShippingAndHandling(@NotNull Order order) {
		String method = (String) Preferences.get(RegistryKey.CHARGES_SNH_METHOD);
		if (CHARGES_IMPORTED.equals(method)) return order.getBilledShipCost();
		if (CHARGES_CALCULATE.equals(method)) return calculateShippingAndHandling(order);
		return DBMoney.of();
	}

	/**
	 * Tax as the charges setting asks: imported, calculated from the tax settings, or hidden.
	 */
	@NotNull
	public static DBMoney getEffectiveTax(@NotNull Order order) {
		String method = (String) Preferences.get(RegistryKey.CHARGES_TAX_METHOD);
		if (CHARGES_IMPORTED.equals(method)) return order.getTax();
		if (CHARGES_CALCULATE.equals(method)) return calculateTax(order);
		return DBMoney.of();
	}

	/**
	 * The total as the charges setting asks: imported, calculated, or hidden.
	 */
	@NotNull
	public static DBMoney getEffectiveTotal(@NotNull Order order) {
		String method = (String) Preferences.get(RegistryKey.CHARGES_TOTAL_METHOD);
		if (CHARGES_IMPORTED.equals(method)) return order.getTotal();
		if (CHARGES_CALCULATE.equals(method)) return getCalculatedTotal(order);
		return DBMoney.of();
	}

	/**
	 * Subtotal, shipping and handling and tax added up, each as the charges setting asks.
	 */
	@NotNull
	public static DBMoney getCalculatedTotal(@NotNull Order order) {
		// Each part follows its own setting, so an imported subtotal can be added to a calculated
		// tax.
		return getEffectiveSubTotal(order)
				.sumOrNonEmpty(getEffectiveShippingAndHandling(order))
				.sumOrNonEmpty(getEffectiveTax(order));
	}

	@NotNull
	private static DBMoney calculateSubTotal(@NotNull Order order) {
		return CoreOrderItemService.getSumOfItemPrices(Arrays.asList(order.getItems()));
	}

	@NotNull
	private static DBMoney calculateShippingAndHandling(@NotNull Order order) {
		DBMoney shipCost = order.getCalculatedShipCostWithOrderFallback();
		// The markup is added only when OPTIONS_CALCULATE_SH is Boolean.TRUE, and null or any
		// other value leaves the ship cost alone. Example: 8.40 with a 1.50 markup gives 9.90, in
		// the ship cost's currency.
		if (!shipCost.isSet() || !Boolean.TRUE.equals(Preferences.get(RegistryKey.OPTIONS_CALCULATE_SH))) {
			return shipCost;
		}
		BigDecimal markup = Preferences.getInstance().getOptionsHandlingMarkup();
		return DBMoney.of(shipCost.getAmount().getValue().add(markup), shipCost.getCurrencyCode());
	}

	/**
	 * The subtotal times the tax rate of the state of the ship to or bill to address (as the tax
	 * settings choose), or times the default rate.
	 */
	@NotNull
	private static DBMoney calculateTax(@NotNull Order order) {
		// Tax is always figured on the subtotal calculated from item prices, whatever the subtotal
		// setting shows.
		DBMoney subTotal = calculateSubTotal(order);
		if (!subTotal.isSet()) {
			return subTotal;
		}
		Preferences preferences = Preferences.getInstance();
		double percent;
		if (preferences.getTaxRateCalcMethod() == Preferences.TaxRateCalculationMethod.TAX_TABLE) {
			OrderAddress address = preferences.getTaxRateMethod() == Preferences.TaxRateBasis.BILL_TO
					? order.getBillingAddress() : order.getShippingAddress();
			StateData rate = TaxRateService.getInstance().getRate(address.getState().toString(""));
			// A state missing from the tax table, or disabled there, is taxed at 0.
			percent = rate != null && rate.getEnabled() ? rate.getRate() : 0d;
		} else {
			percent = preferences.getTaxRateDefaultRate();
		}
		// percent is a percentage. Example: 19.99 at 8.25 gives 1.649175, rounded half up to 1.65.
		BigDecimal tax = subTotal.getAmount().getValue().multiply(BigDecimal.valueOf(percent))
				.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
		return DBMoney.of(tax, subTotal.getCurrencyCode());
	}

	// ---- rates ----

	/**
	 * The rates of the order as the sum, per ship type, of the rates of its boxes; a ship type
	 * counts only when every box has a rate for it.
	 */
	@NotNull
	public static OrderRates calculateSummaryRatesOfBoxes(@NotNull Order order) {
		// The LinkedHashMap keeps ship types in the order they are first seen among the boxes.
		Map<ShipType, Rate> sums = new LinkedHashMap<>();
		Map<ShipType, Integer> counts = new HashMap<>();
		List<String> errors = new ArrayList<>();
		OrderBox[] boxes = order.getBoxes();
		for (OrderBox box : boxes) {
			RatesInfo info = CoreOrderBoxService.getRatesToDisplay(box);
			if (!info.getErrors().isEmpty()) {
				errors.add(info.getErrors());
			}
			for (Rate rate : info.getRates()) {
				Rate sum = sums.get(rate.getShipType());
				// Prices are summed, while ship time, comments and order change come from the
				// latest box's rate.
				sums.put(rate.getShipType(), sum == null ? rate : new Rate(rate.getShipType(), rate.getShipTime(),
						sum.getBasePrice().sumOrNonEmpty(rate.getBasePrice()),
						sum.getAddedServices().sumOrNonEmpty(rate.getAddedServices()),
						sum.getTotalWithDiscount().sumOrNonEmpty(rate.getTotalWithDiscount()),
						rate.getComments(), rate.getOrderChange()));
				Integer count = counts.get(rate.getShipType());
				counts.put(rate.getShipType(), count == null ? 1 : count + 1);
			}
		}
		List<Rate> rates = new ArrayList<>();
		for (Map.Entry<ShipType, Rate> e : sums.entrySet()) {
			// Example: with two boxes, where ground is rated for both and express for one, only
			// ground is kept, summed over both boxes. Each box's errors take one line.
			if (counts.get(e.getKey()) == boxes.length) {
				rates.add(e.getValue());
			}
		}
		return new OrderRates(rates, "Rates of " + boxes.length + " box(es)", StringUtils.join(errors, "\n"));
	}

	/**
	 * Keeps the rates found for the order and tells the observers of
	 * OrderRatesDidChangeNotification (with the order's true id).
	 */
	public static void setOrderRates(@NotNull Order order, @NotNull OrderRates rates) {
		// The map is a plain HashMap shared by callers, so every access locks on it.
		synchronized (ratesByOrder) {
			ratesByOrder.put(order.getTrueIdLong(), rates);
		}
		// The notification is posted after the lock is released, so observers reading rates back
		// do not wait on it.
		NotificationCenter.defaultCenter().postNotification("OrderRatesDidChangeNotification", order.getTrueIdLong());
	}

	/**
	 * Forgets the rates of the order, so they are collected again when next asked for.
	 */
	public static void clearOrderRates(@NotNull Order order) {
		synchronized (ratesByOrder) {
			ratesByOrder.remove(order.getTrueIdLong());
		}
	}

	/**
	 * The rates kept for the order; when there are none they are collected from its boxes first.
	 */
	@NotNull
	public static OrderRates getOrRequestRates(@NotNull Order order) {
		OrderRates rates;
		synchronized (ratesByOrder) {
			rates = ratesByOrder.get(order.getTrueIdLong());
		}
		if (rates == null) {
			rates = calculateSummaryRatesOfBoxes(order);
			setOrderRates(order, rates);
		}
		return rates;
	}

	/**
	 * The rates kept for the order, or RETRIEVING while none are kept.
	 */
	@NotNull
	public static RatesInfo getRatesToDisplay(@NotNull Order order) {
		// This only reads the kept rates and starts no collection; getOrRequestRates does that.
		synchronized (ratesByOrder) {
			OrderRates rates = ratesByOrder.get(order.getTrueIdLong());
			return rates != null ? rates.getRatesInfo() : RatesInfo.RETRIEVING;
		}
	}

	// ---- copies ----

	/**
	 * A new order with the visible values, addresses, custom fields, boxes and items of the
	 * order, but none of its ids, so that saving it stores a new order.
	 */
	@NotNull
	public static Order visualRecursiveCopy(@NotNull Order order) {
		Order copy = new Order();
		for (com.selsavio.cordage.model.DatabaseModelEntryProperty property : Order.META._visibleProperties) {
			copy.set(property, property.get(order));
		}
		copy.setNamespace(order.getNamespace());
		copy.setId(order.getId());
		// The addresses are cloned so that edits to the copy do not reach the original. Custom
		// fields are copied by name and value string.
		copy.setShippingAddress(order.getShippingAddress().clone());
		copy.setBillingAddress(order.getBillingAddress().clone());
		copy.setFromAddress(order.getFromAddress().clone());
		for (com.selsavio.cordage.orders.OrderCustomField cf : order.getCustomFieldsCopy()) {
			copy.setCustom(cf.getName().toString(), cf.getValueString());
		}
		for (OrderBox box : order.getBoxes()) {
			copy.addBox(copyBox(box));
		}
		return copy;
	}

	@NotNull
	private static OrderBox copyBox(@NotNull OrderBox box) {
		OrderBox copy = new OrderBox();
		for (com.selsavio.cordage.model.DatabaseModelEntryProperty property : OrderBox.META._visibleProperties) {
			copy.set(property, property.get(box));
		}
		for (com.selsavio.cordage.orders.OrderBoxCustomField cf : box.getCustomFieldsCopy()) {
			copy.setCustom(cf.getName().toString(), cf.getValueString());
		}
		for (OrderItem item : box.getItems()) {
			copy.addItem(item.visualCopy());
		}
		return copy;
	}

	/**
	 * Moves the given boxes of the order into a new order that is a split child of it; the
	 * original keeps its other boxes. Returns null when the order would be left without a box.
	 */
	@Nullable
	public static Order split(@NotNull Order order, @NotNull List<OrderBox> boxes) {
		// Example: an order with 3 boxes can split off 1 or 2 of them, but not 0 or 3.
		if (boxes.isEmpty() || boxes.size() >= order.getBoxes().length) {
			log.warn("Unable to split " + order + ": it must keep at least one box.");
			return null;
		}
		// The copy brings every box along, so they are removed first. The chosen boxes are then
		// added as they are, not copied.
		Order split = visualRecursiveCopy(order);
		split.removeAllBoxes();
		for (OrderBox box : boxes) {
			split.addBox(box);
		}
		order.addChild(split, OrderRelationType.SPLIT);
		return split;
	}
}
