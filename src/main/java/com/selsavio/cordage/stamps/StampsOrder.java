package com.selsavio.cordage.stamps;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.ApoFpoFormType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderFieldDescriptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Stamps.com options of an order, kept in the order's custom fields.
 */
public class StampsOrder {

	/**
	 * Key of the order's custom field; renaming it leaves stored choices unread.
	 */
	public static final String APO_FPO_FORM_TYPE = "STAMPS_APO_FPO_FORM_TYPE";

	/** The customs content types the web service takes, as shown to the user. */
	@NotNull
	public static final String[] CONTENT_TYPES = { "Merchandise", "Gift", "Document", "Commercial Sample",
			"Returned Goods", "Humanitarian Donation", "Other" };

	/**
	 * These texts are the stored values. Form 2976 is used when the order has none.
	 */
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
		// The customs declaration compares the content type with CONTENT_TYPES exactly. Any other
		// text is sent as "Other", with the text as its description.
		return OrderFieldDescriptions.getEffectiveContentTypeFieldDescription().copy()
				.setOptions(DBString.ofAll(CONTENT_TYPES), DBString.of(""), true)
				.build();
	}

	/**
	 * The customs form used for an APO/FPO address; Form 2976 when none is chosen.
	 */
	@NotNull
	public static FieldDescription getEffectiveApoFpoFormTypeFieldDescription() {
		return ApoFpoFormType.fieldDescription("effectiveApoFpoFormType", APO_FPO_FORM_TYPE, FORM_2976, FORM_2976A);
	}

	@NotNull
	public String getEffectiveApoFpoFormType() {
		// Falls back to Form 2976 when the order has no choice.
		return ApoFpoFormType.getEffective(order, APO_FPO_FORM_TYPE, FORM_2976);
	}

	public void setApoFpoFormType(@Nullable DBString value) {
		ApoFpoFormType.set(order, APO_FPO_FORM_TYPE, value);
	}
}
