package com.selsavio.cordage.data.inspector;

import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;

import org.jetbrains.annotations.NotNull;

/**
 * The row of the delivery confirmation asked for a box. Carriers give the choices they offer.
 */
public class OrderInspectorRowBoxDeliveryConfirmation extends OrderInspectorBoxRow {

	@Override
	@NotNull
	public String getName() {
		return "Delivery Confirmation";
	}

	/**
	 * @return the delivery confirmation types
	 */
	@Override
	public String[] getDropDownChoices() {
		// Choices come in enum declaration order and use each type's toString. setValue maps the
		// same strings back to a type.
		DeliveryConfirmationType[] types = DeliveryConfirmationType.values();
		String[] choices = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			choices[i] = types[i].toString();
		}
		return choices;
	}

	/**
	 * @return the confirmation set on the box, empty while no box is selected
	 */
	@Override
	public Object getValue() {
		OrderBox box = getBox();
		// Unlike isSet and setValue, this also needs an order. With a box but no order, the row
		// shows empty.
		if (getOrder() == null || box == null) {
			return "";
		}
		return box.getShipOptions().getConfirmationType().toString();
	}

	@Override
	@NotNull
	public Class getValueClass() {
		return String.class;
	}

	@Override
	public boolean isSet() {
		// NOT_SET counts as unset, so a box whose confirmation was cleared reads as unset.
		return getBox() != null && getBox().getShipOptions().getConfirmationType() != DeliveryConfirmationType.NOT_SET;
	}

	@Override
	public boolean isEditableSpecific() {
		return true;
	}

	@Override
	public boolean isReadOnlyDropDown() {
		return true;
	}

	/**
	 * Sets the confirmation whose name is given; an unknown name sets none.
	 */
	@Override
	public void setValue(Object value) {
		OrderBox box = getBox();
		if (box == null) {
			return;
		}
		// A null value, a value that is not a String, or an unmatched name leaves NOT_SET. That
		// clears any confirmation on the box.
		DeliveryConfirmationType chosen = DeliveryConfirmationType.NOT_SET;
		for (DeliveryConfirmationType t : DeliveryConfirmationType.values()) {
			// Comparison is exact and case-sensitive against toString.
			if (t.toString().equals(value)) {
				chosen = t;
				break;
			}
		}
		box.getShipOptions().setConfirmationType(chosen);
	}

	@Override
	@NotNull
	public String getNature() {
		return "OrderBox.deliveryConfirmation";
	}

	@Override
	@NotNull
	public String getToolTip() {
		return "The delivery confirmation asked of the carrier for this box";
	}
}
