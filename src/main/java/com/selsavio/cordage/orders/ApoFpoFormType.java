package com.selsavio.cordage.orders;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.ValueAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The customs form that an order to an APO/FPO address prints, kept in a custom field of the
 * order under a carrier's own name, with the carrier's names of the two forms.
 */
public final class ApoFpoFormType {

	private ApoFpoFormType() {
	}

	/** The chosen form, or the first form when none is chosen. */
	@NotNull
	public static String getEffective(@NotNull Order order, @NotNull String customName, @NotNull String form2976) {
		// An empty value counts as no choice, the same as a missing field.
		String value = order.getCustom(customName);
		return value != null && !value.isEmpty() ? value : form2976;
	}

	public static void set(@NotNull Order order, @NotNull String customName, @Nullable DBString value) {
		// Null or empty removes the field, so the order falls back to form2976 instead of storing
		// an empty choice.
		order.setCustom(customName, value == null || value.isEmpty() ? null : value.toString());
	}

	/** The order's field offering the two forms, Form 2976 when none is chosen. */
	@NotNull
	public static FieldDescription fieldDescription(@NotNull String property, @NotNull final String customName,
			@NotNull final String form2976, @NotNull String form2976A) {
		// The default option is form2976, the same form getEffective falls back to, so the editor
		// and the printed form agree.
		return FieldDescription.builder()
				.setDisplayName("APO/FPO Customs Form")
				.setToolTip("Customs form printed for shipments to APO/FPO addresses")
				.setEditorValueClass(String.class)
				.setProperty(property, DBString.class)
				.setAccessor(new ValueAccessor<DBString, Order>() {
					@Override
					public void setValue(@NotNull Order target, @Nullable DBString value) {
						set(target, customName, value);
					}

					@NotNull
					@Override
					public DBString getValue(@NotNull Order target) {
						// Never unset: an order with no choice shows form2976.
						return DBString.of(getEffective(target, customName, form2976));
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.setOptions(DBString.ofAll(form2976, form2976A), DBString.of(form2976), true)
				.build();
	}
}
