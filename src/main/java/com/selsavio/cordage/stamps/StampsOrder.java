package com.selsavio.cordage.stamps;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderFieldDescriptions;
import com.selsavio.orders.ValueAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Stamps.com options of an order, kept in the order's custom fields.
 */
public class StampsOrder {

	public static final String APO_FPO_FORM_TYPE = "STAMPS_APO_FPO_FORM_TYPE";

	/** The customs content types the web service takes, as shown to the user. */
	@NotNull
	public static final String[] CONTENT_TYPES = { "Merchandise", "Gift", "Document", "Commercial Sample",
			"Returned Goods", "Humanitarian Donation", "Other" };

	public static final String FORM_2976 = "Form 2976 (CN22)";
	public static final String FORM_2976A = "Form 2976-A (CP72)";

	@NotNull
	private final Order order;

	public StampsOrder(@NotNull Order order) {
		this.order = order;
	}

	/**
	 * The order's content type field, offering the content types Stamps.com takes.
	 */
	@NotNull
	public static FieldDescription getContentTypeFieldDescription() {
		return OrderFieldDescriptions.getEffectiveContentTypeFieldDescription().copy()
				.setOptions(DBString.ofAll(CONTENT_TYPES), DBString.of(""), true)
				.build();
	}

	/**
	 * The customs form used for an APO/FPO address; Form 2976 when none is chosen.
	 */
	@NotNull
	public static FieldDescription getEffectiveApoFpoFormTypeFieldDescription() {
		return FieldDescription.builder()
				.setDisplayName("APO/FPO Customs Form")
				.setToolTip("Customs form printed for shipments to APO/FPO addresses")
				.setEditorValueClass(String.class)
				.setProperty("effectiveApoFpoFormType", DBString.class)
				.setAccessor(new ValueAccessor<DBString, Order>() {
					@Override
					public void setValue(@NotNull Order target, @Nullable DBString value) {
						new StampsOrder(target).setApoFpoFormType(value);
					}

					@NotNull
					@Override
					public DBString getValue(@NotNull Order target) {
						return DBString.of(new StampsOrder(target).getEffectiveApoFpoFormType());
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.setOptions(DBString.ofAll(FORM_2976, FORM_2976A), DBString.of(FORM_2976), true)
				.build();
	}

	@NotNull
	public String getEffectiveApoFpoFormType() {
		String value = order.getCustom(APO_FPO_FORM_TYPE);
		return value != null && !value.isEmpty() ? value : FORM_2976;
	}

	public void setApoFpoFormType(@Nullable DBString value) {
		order.setCustom(APO_FPO_FORM_TYPE, value == null || value.isEmpty() ? null : value.toString());
	}
}
