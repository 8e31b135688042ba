package com.selsavio.cordage.endicia;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.ApoFpoFormType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderFieldDescriptions;
import com.selsavio.orders.ValueAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Endicia options of an order, kept in the order's custom fields: the sort level, the entry
 * facility and the customs form of APO/FPO shipments. An option the order doesn't set falls back
 * to the default of the Endicia account the order ships with.
 */
public class EndiciaOrder {

	/**
	 * Keys of the order's custom fields; stored options are found by them, so they must not
	 * change.
	 */
	public static final String SORT_TYPE = "ENDICIA_SORT_TYPE";
	public static final String ENTRY_FACILITY = "ENDICIA_ENTRY_FACILITY";
	public static final String APO_FPO_FORM_TYPE = "ENDICIA_APO_FPO_FORM_TYPE";

	/**
	 * The customs content types the label server takes, as shown to the user.
	 */
	@NotNull
	public static final String[] CONTENT_TYPES = { "Merchandise", "Gift", "Documents", "Sample", "ReturnedGoods", "HumanitarianDonation", "Other" };

	/**
	 * Value names of the two APO/FPO customs forms; Form2976 is the default.
	 */
	public static final String FORM_2976 = "Form2976";
	public static final String FORM_2976A = "Form2976A";

	@NotNull
	public static final FieldDescription sortTypeFieldDescription = FieldDescription.builder()
			.setDisplayName("Endicia Sort Type")
			.setToolTip("Sort level of presorted mail")
			.setEditorValueClass(String.class)
			.setProperty("endiciaSortType", DBString.class)
			.setAccessor(new ValueAccessor<DBString, Order>() {
				@Override
				public void setValue(@NotNull Order target, @Nullable DBString value) {
					new EndiciaOrder(target).setSortType(value);
				}

				@NotNull
				@Override
				public DBString getValue(@NotNull Order target) {
					// The field shows the effective value, the account default when the order sets
					// none, while setValue stores only what the user chose.
					return DBString.of(new EndiciaOrder(target).getEffectiveSortType());
				}
			})
			.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
			.setOptions(DBString.ofAll(EndiciaShipper.getAllSortTypes()), DBString.of(EndiciaShipper.DEFAULT_SORT_TYPE), true)
			.build();

	@NotNull
	public static final FieldDescription entryFacilityFieldDescription = FieldDescription.builder()
			.setDisplayName("Endicia Entry Facility")
			.setToolTip("Postal facility the mail is entered at")
			.setEditorValueClass(String.class)
			.setProperty("endiciaEntryFacility", DBString.class)
			.setAccessor(new ValueAccessor<DBString, Order>() {
				@Override
				public void setValue(@NotNull Order target, @Nullable DBString value) {
					new EndiciaOrder(target).setEntryFacility(value);
				}

				@NotNull
				@Override
				public DBString getValue(@NotNull Order target) {
					return DBString.of(new EndiciaOrder(target).getEffectiveEntryFacility());
				}
			})
			.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
			.setOptions(DBString.ofAll(EndiciaEntryFacility.allStrings()), DBString.of(EndiciaEntryFacility.Other.toString()), true)
			.build();

	@NotNull
	private final Order order;

	/**
	 * Holds no state of its own; every value is read from and written to the order, so making a
	 * new one for each access, as the accessors do, is enough.
	 */
	public EndiciaOrder(@NotNull Order order) {
		this.order = order;
	}

	/**
	 * The order's content type field, offering the content types the label server takes.
	 */
	@NotNull
	public static FieldDescription getContentTypeFieldDescription() {
		// Built from a copy of the order's effective content type field, with the label server's
		// content types as its options and an empty default.
		return OrderFieldDescriptions.getEffectiveContentTypeFieldDescription().copy()
				.setOptions(DBString.ofAll(CONTENT_TYPES), DBString.of(""), true)
				.build();
	}

	/**
	 * The customs form used for an APO/FPO address; Form 2976 when none is chosen.
	 */
	@NotNull
	public static FieldDescription getEffectiveApoFpoFormTypeFieldDescription() {
		return ApoFpoFormType.fieldDescription("endiciaEffectiveApoFpoFormType", APO_FPO_FORM_TYPE, FORM_2976, FORM_2976A);
	}

	/**
	 * The order's sort level, or the default of the Endicia account it ships with.
	 */
	@NotNull
	public String getEffectiveSortType() {
		String value = order.getCustom(SORT_TYPE);
		// An empty value counts as unset, so the account default applies.
		if (value != null && !value.isEmpty()) {
			return value;
		}
		EndiciaAccount account = getAccount();
		// An order with no Endicia account gets DEFAULT_SORT_TYPE.
		return account != null ? account.getDefaultSortType().toString() : EndiciaShipper.DEFAULT_SORT_TYPE;
	}

	public void setSortType(@Nullable DBString value) {
		// Null or empty removes the custom field, so the account default applies again.
		order.setCustom(SORT_TYPE, value == null || value.isEmpty() ? null : value.toString());
	}

	/**
	 * The order's entry facility, or the default of the Endicia account it ships with.
	 */
	@NotNull
	public String getEffectiveEntryFacility() {
		String value = order.getCustom(ENTRY_FACILITY);
		if (value != null && !value.isEmpty()) {
			return value;
		}
		EndiciaAccount account = getAccount();
		// An order with no Endicia account gets "Other".
		return account != null ? account.getDefaultEntryFacility() : EndiciaEntryFacility.Other.toString();
	}

	public void setEntryFacility(@Nullable DBString value) {
		order.setCustom(ENTRY_FACILITY, value == null || value.isEmpty() ? null : value.toString());
	}

	@NotNull
	public String getEffectiveApoFpoFormType() {
		return ApoFpoFormType.getEffective(order, APO_FPO_FORM_TYPE, FORM_2976);
	}

	public void setApoFpoFormType(@Nullable DBString value) {
		ApoFpoFormType.set(order, APO_FPO_FORM_TYPE, value);
	}

	/**
	 * The Endicia account the order ships with, null when it ships with none.
	 */
	@Nullable
	private EndiciaAccount getAccount() {
		Account account = CoreOrderService.getShippingAccount(order);
		// An account of any other type counts as none, so fixed defaults apply; unlike
		// EndiciaShipModule, this doesn't fall back to the active account.
		return account instanceof EndiciaAccount ? (EndiciaAccount) account : null;
	}
}
