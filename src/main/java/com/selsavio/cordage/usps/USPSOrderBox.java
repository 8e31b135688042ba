/*
 * Reads and sets the delivery confirmation type in a box's ship options, and describes it as an
 * editable field offering every DeliveryConfirmationType, with NOT_SET standing in when the box
 * has none. The field holds DBString values, which the accessor matches against each type's
 * toString. The editor's String values are turned to and from DBString by the given transformers.
 */
package com.selsavio.cordage.usps;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.ValueAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The USPS options of a box.
 */
public class USPSOrderBox {

	@NotNull
	private final OrderBox box;

	public USPSOrderBox(@NotNull OrderBox box) {
		this.box = box;
	}

	/** @return the box's confirmation; NOT_SET when it has none */
	@NotNull
	public DeliveryConfirmationType getEffectiveConfirmationType() {
		DeliveryConfirmationType type = box.getShipOptions().getConfirmationType();
		// A null type reads as NOT_SET, so the field always shows one of its options.
		return type != null ? type : DeliveryConfirmationType.NOT_SET;
	}

	public void setConfirmationType(@NotNull DeliveryConfirmationType type) {
		box.getShipOptions().setConfirmationType(type);
	}

	/**
	 * The box's confirmation, chosen among the confirmation types.
	 */
	@NotNull
	public static FieldDescription getEffectiveConfirmationTypeFieldDescription() {
		DBString[] options = DBString.ofAll(CoreUtil.toString(DeliveryConfirmationType.values()));
		return FieldDescription.builder()
				.setDisplayName("Confirmation")
				.setEditorValueClass(String.class)
				.setProperty("effectiveConfirmationType", DBString.class)
				.setAccessor(new ValueAccessor<DBString, OrderBox>() {
					@Override
					public void setValue(@NotNull OrderBox target, @Nullable DBString value) {
						// Matching is by toString; a null value, or text that matches no type,
						// leaves the box unchanged.
						for (DeliveryConfirmationType type : DeliveryConfirmationType.values())
							if (value != null && type.toString().equals(value.toString("")))
								new USPSOrderBox(target).setConfirmationType(type);
					}

					@NotNull
					@Override
					public DBString getValue(@NotNull OrderBox target) {
						return DBString.of(new USPSOrderBox(target).getEffectiveConfirmationType().toString());
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.setOptions(options, DBString.of(DeliveryConfirmationType.NOT_SET.toString()), true)
				.build();
	}
}
