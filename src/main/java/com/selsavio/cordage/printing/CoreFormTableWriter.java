package com.selsavio.cordage.printing;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.ReferenceDefaultContent;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.IncompleteDataException;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.UnformattedImage;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.db.SInsertStatement;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.orders.OrderAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Fills the values of one form page (one box of an order) into a row of the crystal_pages table,
 * which the forms read: dates, the three addresses as seven lines each, order numbers and
 * amounts, the label image of the box, the logo, terms and custom fields.
 */
public class CoreFormTableWriter {
	private static Logger log = Logger.getLogger(CoreFormTableWriter.class);

	/**
	 * Month, day and four-digit year, each zero padded.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy");
	/**
	 * Each address fills the columns prefix1 to prefix7.
	 */
	private static final int ADDRESS_LINES = 7;
	/**
	 * Columns order_named_custom_0 to _4 and box_named_custom_0 to _4.
	 */
	private static final int NAMED_CUSTOM_FIELDS = 5;

	protected CoreFormTableWriter() {
	}

	/**
	 * The label image of a box, made by the shipping module of its order.
	 *
	 * @throws IncompleteDataException the order lacks data the label needs
	 */
	@NotNull
	public static UnformattedImage makeBufferedImageLabel(@NotNull OrderBox box, int dpi) throws IncompleteDataException {
		ShippingModule module = CoreShipHandler.getShippingModuleForOrder(box.getOrder());
		return module.makeLabel(box, dpi);
	}

	/**
	 * Orders items on the forms as the form item sort setting says.
	 */
	@NotNull
	protected static Comparator<OrderItem> getItemComparator() {
		// The setting is read once, when the comparator is made. A comparator already handed out
		// ignores later changes to it.
		final Preferences.FormItemSort sort = (Preferences.FormItemSort) Preferences.get(RegistryKey.SETTINGS_FORM_ITEM_SORT);
		return new Comparator<OrderItem>() {
			@Override
			public int compare(OrderItem a, OrderItem b) {
				if (sort == Preferences.FormItemSort.PART_NUMBER) {
					// Case is ignored. A missing part number compares as an empty string and sorts
					// first.
					return a.getPartNumber().toString("").compareToIgnoreCase(b.getPartNumber().toString(""));
				}
				if (sort == Preferences.FormItemSort.DESCRIPTION) {
					return a.getEffectiveDescription().toString("").compareToIgnoreCase(b.getEffectiveDescription().toString(""));
				}
				// Any other setting makes all items equal, so a stable sort keeps their original
				// order.
				return 0;
			}
		};
	}

	/**
	 * Sets the values of the page of one box, in the columns the statement was made with.
	 *
	 * @param sis the statement, its columns added and connected
	 * @param o the order
	 * @param shipFrom the address shipped from
	 * @param boxNo the index of the box
	 * @param form the form printed with (names the custom fields it shows)
	 * @param printDpi the resolution the label image is made at
	 * @param recodeImages whether images are stored recoded for printing
	 */
	protected static void fillIn(@NotNull SInsertStatement sis, @NotNull Order o, @Nullable OrderAddress shipFrom, int boxNo,
			@NotNull JasperForm form, int printDpi, boolean recodeImages) throws SQLException {
		// boxNo is an index into the order's boxes, but the page shows the box's visible number.
		OrderBox box = o.getBox(boxNo);

		sis.setDBType("trueid", o.getTrueId());
		sis.setInt("boxnumber", box.getVisibleBoxNumber());
		DBDate orderDate = o.getOrderDBDate();
		// An unset order date is written as an empty string.
		sis.setString("order_date", date(orderDate.isSet() ? orderDate.asDateTime() : null));

		setAddress(sis, "bill_to_", o.getBillingAddress());
		setAddress(sis, "ship_from_", shipFrom);
		setAddress(sis, "ship_to_", o.getShippingAddress());

		DateTime shipDate = o.getShipDateTime();
		// An order with no ship date gets the current date.
		sis.setString("ship_date", date(shipDate != null ? shipDate : new DateTime()));
		// Values are cut to fixed lengths; the order number, for example, keeps at most 40
		// characters.
		sis.setString("ship_order_no", truncate(orderNumber(o), 40));
		sis.setString("ship_barcode", barcode(o, box));
		sis.setString("ship_type", truncate(o.getShipType().toString(""), 20));
		sis.setString("ship_customer_po", truncate(o.getPoNumber().toString(""), 20));
		DBWeight weight = CoreOrderBoxService.getEffectiveWeight(box);
		DBWeight.Unit unit = Preferences.getInstance().getWeightUnits();
		// Weight with its unit decimals, a space and the unit abbreviation, cut to 10 characters.
		// An unset weight gives an empty string.
		sis.setString("ship_total_weight", truncate(weight.isSet() ? weight.toStringWithUnitDecimals(unit) + " " + unit.getAbbreviation() : "", 10));
		// The count of visible boxes, cut to three characters.
		sis.setString("ship_total_packages", truncate(String.valueOf(o.getVisibleBoxes().length), 3));
		sis.setString("ship_terms", truncate(o.getPaymentType().toString(""), 50));
		sis.setString("ship_tnc", termsAndConditions(o));
		sis.setString("ship_message", message(o));
		sis.setString("ship_subtotal", amount(o.getSubTotal()));
		sis.setString("ship_shipping", amount(o.getBilledShipCost()));
		sis.setString("ship_tax", amount(o.getTax()));
		sis.setString("ship_total", amount(o.getTotal()));
		DBMoney actualCost = box.getActualShipCost();
		sis.setString("ship_actual_cost", amount(actualCost));
		// Null when no actual cost is set, while the amount column then holds an empty string.
		sis.setString("ship_actual_cost_currency", actualCost.isSet() ? actualCost.getCurrencyCode() : null);
		sis.setBlob("ship_label", label(box, printDpi, recodeImages));
		sis.setBlob("ship_icon", Preferences.getInstance().getOptionsCachedLogo());

		// custom_1 to custom_5 take the order's numeric custom fields 0 to 4.
		for (int i = 0; i < 5; i++) {
			sis.setString("custom_" + (i + 1), o.getCustom(Order.getNumericCustomFieldName(i)));
		}
		// This image column is always null here; so is adship_adimage.
		sis.setBlob("secondary_label", null);

		String[] orderFields = form.getOrderCustomFields();
		String[] boxFields = form.getBoxCustomFields();
		// A form naming fewer than five fields gets null in the remaining columns. Names after the
		// fifth are not written.
		for (int i = 0; i < NAMED_CUSTOM_FIELDS; i++) {
			sis.setString("order_named_custom_" + i, i < orderFields.length ? truncate(o.getCustom(orderFields[i]), 255) : null);
			sis.setString("box_named_custom_" + i, i < boxFields.length ? truncate(box.getCustom(boxFields[i]), 255) : null);
		}

		sis.setBlob("adship_adimage", null);
		// The reference setting chooses the content; no choice gives null.
		sis.setString("reference_2", truncate(reference((ReferenceDefaultContent) Preferences.get(RegistryKey.SETTINGS_REFERENCE_2_DEFAULT), o, box), 255));
	}

	/**
	 * Writes the address as up to seven lines (name, company, street, apartment, city-state-zip,
	 * country, phone), empty parts left out and the remaining lines empty (the first line of an
	 * address may not be null in the table).
	 */
	private static void setAddress(@NotNull SInsertStatement sis, @NotNull String prefix, @Nullable OrderAddress address) throws SQLException {
		List<String> lines = new ArrayList<String>();
		if (address != null) {
			// First and last name joined by one space; either may be missing.
			add(lines, join(" ", address.getNameFirst().toString(""), address.getNameLast().toString("")));
			add(lines, address.getCompany().toString(""));
			add(lines, address.getAddress1().toString(""));
			add(lines, address.getAddressApt().toString(""));
			String city = address.getCity().toString("");
			String stateZip = join(" ", address.getState().toString(""), address.getZip().toString(""));
			// City, then a comma and "state zip". The comma appears only when both sides are
			// non-empty.
			add(lines, city.isEmpty() ? stateZip : (stateZip.isEmpty() ? city : city + ", " + stateZip));
			add(lines, address.getCountryString().toString(""));
			add(lines, address.getPhone().toString(""));
		}
		for (int i = 0; i < ADDRESS_LINES; i++) {
			sis.setString(prefix + (i + 1), i < lines.size() ? truncate(lines.get(i), 50) : "");
		}
	}

	private static void add(@NotNull List<String> lines, @NotNull String line) {
		// Whitespace-only parts are dropped, and kept parts are trimmed.
		if (!line.trim().isEmpty()) {
			lines.add(line.trim());
		}
	}

	@NotNull
	private static String join(@NotNull String separator, @NotNull String a, @NotNull String b) {
		// join(" ", "a", "") gives "a", and join(" ", "a", "b") gives "a b".
		return a.isEmpty() ? b : (b.isEmpty() ? a : a + separator + b);
	}

	@NotNull
	private static String date(@Nullable DateTime date) {
		return date == null ? "" : DATE_FORMAT.print(date);
	}

	@NotNull
	private static String orderNumber(@NotNull Order o) {
		DBString number = o.getOrderNumberString();
		// An unset or empty order number falls back to the primary id, then to an empty string.
		if (number.isSet() && !number.isEmpty()) {
			return number.toString();
		}
		return o.getId() != null ? o.getId() : "";
	}

	@NotNull
	private static String barcode(@NotNull Order o, @NotNull OrderBox box) {
		Preferences.ReferenceBarcodeContent content = (Preferences.ReferenceBarcodeContent) Preferences.get(RegistryKey.SETTINGS_FORM_REFERENCE_BARCODE);
		if (content == Preferences.ReferenceBarcodeContent.ORDER_NUMBER) {
			return orderNumber(o);
		}
		if (content == Preferences.ReferenceBarcodeContent.TRACKING_NUMBER) {
			return CoreOrderBoxService.getEffectiveTrackingNumber(box).toString("");
		}
		// Any other barcode setting, none included, uses the primary id.
		return o.getId() != null ? o.getId() : "";
	}

	/**
	 * The order's own terms when orders may override them and it has some, else the terms of
	 * the settings.
	 */
	@Nullable
	private static String termsAndConditions(@NotNull Order o) {
		DBString own = o.getCustomTermsAndConditions();
		// An empty own value counts as absent. The settings value returned may be null.
		if (Preferences.getBool(RegistryKey.SETTINGS_ORDER_TERMS_OVERRIDE) && own.isSet() && !own.isEmpty()) {
			return own.toString();
		}
		return (String) Preferences.get(RegistryKey.SETTINGS_TERMS);
	}

	/**
	 * The order's own message when orders may override it and it has one, else the message of
	 * the settings.
	 */
	@Nullable
	private static String message(@NotNull Order o) {
		DBString own = o.getMessage();
		if (Preferences.getBool(RegistryKey.SETTINGS_ORDER_MESSAGE_OVERRIDE) && own.isSet() && !own.isEmpty()) {
			return own.toString();
		}
		return (String) Preferences.get(RegistryKey.SETTINGS_ORDER_MESSAGE);
	}

	@NotNull
	private static String amount(@NotNull DBMoney money) {
		// The amount string is cut to ten characters; unset money gives an empty string.
		return money.isSet() ? truncate(money.getAmountString(), 10) : "";
	}

	/**
	 * The label image of a shipped box as PNG, or null when the box has none (not shipped, or no
	 * carrier label).
	 */
	@Nullable
	private static byte[] label(@NotNull OrderBox box, int printDpi, boolean recodeImages) {
		Order o = box.getOrder();
		// Unshipped orders and orders whose module is unknown get no label, and makeLabel is not
		// called.
		if (!o.hasShipped() || CoreShipHandler.getShippingModuleForOrder(o).isUnknown()) {
			return null;
		}
		try {
			UnformattedImage image = makeBufferedImageLabel(box, printDpi);
			if (recodeImages) {
				// Recoded images are stored in the recoder's output, not as the PNG written below.
				return JasperImageRecoder.recode(image.getBufferedImage());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image.getBufferedImage(), "png", out);
			return out.toByteArray();
		} catch (IncompleteDataException e) {
			log.error("No label for " + o + ": " + e.getMessage());
			return null;
		} catch (UnsupportedOperationException e) {
			return null;
		} catch (IOException e) {
			log.error(e, e);
			return null;
		}
	}

	@Nullable
	private static String reference(@Nullable ReferenceDefaultContent content, @NotNull Order o, @NotNull OrderBox box) {
		if (content == null) {
			return null;
		}
		switch (content) {
			case ORDER_NUMBER:
				return orderNumber(o);
			case PO_NUMBER:
				return o.getPoNumber().toString(null);
			case PRIMARY_ID:
				return o.getId();
			case CUSTOMER_NUMBER:
				return o.getCustomerNumber().toString(null);
			case QUANTITY:
				int quantity = 0;
				for (OrderItem item : box.getItems()) {
					// Sums the item quantities of this box, not of the whole order.
					quantity += item.getQuantity().intValue();
				}
				return String.valueOf(quantity);
			case DESCRIPTION:
				return CoreOrderBoxService.getItemDescriptions(box);
			case MESSAGE:
				return o.getMessage().toString(null);
			case CUSTOM_TERMS_AND_CONDITIONS:
				return o.getCustomTermsAndConditions().toString(null);
			case CUSTOM_1:
				return o.getCustom(Order.getNumericCustomFieldName(0));
			case CUSTOM_2:
				return o.getCustom(Order.getNumericCustomFieldName(1));
			case GIFT:
				// The gift custom field read as a boolean, false when it holds no value.
				return DBBoolean.of(o.getCustom(Order.CustomNames.GIFT.getName())).booleanValue(false) ? "Gift" : null;
			case PARTNO:
				OrderItem[] items = box.getItems();
				// Only the first item's part number. An empty box gives null.
				return items.length > 0 ? items[0].getPartNumber().toString(null) : null;
			default:
				return null;
		}
	}

	@Nullable
	private static String truncate(@Nullable String value, int length) {
		// Null passes through. A 45-character value cut to 40 keeps its first 40 characters.
		return value != null && value.length() > length ? value.substring(0, length) : value;
	}
}
