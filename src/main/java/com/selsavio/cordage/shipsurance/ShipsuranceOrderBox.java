/*
 * Wraps an order box to read and write the two custom fields that hold its Shipsurance status and
 * recorded transaction id, and describes both as display fields that can be read but not edited.
 * ShipsuranceInsurance makes a wrapper per box as it needs one. It sets the id and status when a
 * shipment is recorded and clears the id when the shipment is voided. It skips boxes whose id is
 * not empty.
 */
package com.selsavio.cordage.shipsurance;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.ValueAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Shipsurance values of a box, kept in its custom fields: whether its shipment is insured and
 * the id Shipsurance recorded it under.
 */
public class ShipsuranceOrderBox {
	/**
	 * Keys of the box's custom fields; the getters, setters and field descriptions all go through
	 * these same names, so values stored under one name are not found under another.
	 */
	public static final String INSURANCE_STATUS = "SHIPSURANCE_STATUS";
	public static final String INSURANCE_TRANSACTION_ID = "SHIPSURANCE_TRANSACTION_ID";

	public static final String STATUS_INSURED = "Insured";
	public static final String STATUS_VOIDED = "Voided";

	@NotNull
	public static final FieldDescription insuranceStatusFieldDescription = readOnlyField("Insurance Status", INSURANCE_STATUS);
	@NotNull
	public static final FieldDescription insuranceTransactionIdFieldDescription = readOnlyField("Insurance Transaction ID", INSURANCE_TRANSACTION_ID);

	@NotNull
	private final OrderBox box;

	/**
	 * Keeps no values of its own, so wrappers made at different times for the same box all see the
	 * same stored values.
	 */
	public ShipsuranceOrderBox(@NotNull OrderBox box) {
		this.box = box;
	}

	public void setInsuranceStatus(@Nullable String status) {
		box.setCustom(INSURANCE_STATUS, status);
	}

	@NotNull
	public DBString getInsuranceTransactionId() {
		// An empty id is what marks a box as not yet insured and nothing to void.
		return DBString.of(box.getCustom(INSURANCE_TRANSACTION_ID));
	}

	public void setInsuranceTransactionId(@Nullable String transactionId) {
		box.setCustom(INSURANCE_TRANSACTION_ID, transactionId);
	}

	/**
	 * A field showing a custom field of the box, which only the insurance changes.
	 */
	@NotNull
	private static FieldDescription readOnlyField(@NotNull String displayName, @NotNull final String customName) {
		return FieldDescription.builder()
				.setDisplayName(displayName)
				.setEditorValueClass(String.class)
				.setProperty(customName, DBString.class)
				.setAccessor(new ValueAccessor<DBString, OrderBox>() {
					@Override
					public void setValue(@NotNull OrderBox target, @Nullable DBString value) {
						// Any edit through the field description fails here, so the values change
						// only through the setters of this class.
						throw new UnsupportedOperationException(customName + " is set by the insurance only.");
					}

					@NotNull
					@Override
					public DBString getValue(@NotNull OrderBox target) {
						return DBString.of(target.getCustom(customName));
					}
				})
				.setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
				.build();
	}
}
