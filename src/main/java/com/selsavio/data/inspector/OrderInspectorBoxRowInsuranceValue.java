/*
 * Inspector row for the value a box is insured for, edited as a DBMoney stored on the box itself.
 * The display falls back to the value OrderBoxService gives for the box's insurance when the box
 * holds no value of its own.
 */
package com.selsavio.data.inspector;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.orders.OrderBoxService;

import org.jetbrains.annotations.NotNull;

/**
 * Row for the value a box is insured for; the display shows what the insurance of the box takes
 * as its value.
 */
public class OrderInspectorBoxRowInsuranceValue extends OrderInspectorBoxRow {

	@NotNull
	@Override
	public String getName() {
		return "Insurance Value";
	}

	@Override
	public Object getDisplayValue() {
		OrderBox box = getBox();
		if (box == null) {
			return "<not set>";
		}
		// The box's own value wins; only when it is unset does the display ask OrderBoxService.
		if (box.getInsuredValue().isSet()) {
			return box.getInsuredValue().toString("<not set>");
		}
		return OrderBoxService.getInsuranceValueIndicator(box).toString("<not set>");
	}

	@Override
	public Object getValue() {
		OrderBox box = getBox();
		// Without a box this gives DBMoney.of() rather than null.
		return box == null ? DBMoney.of() : box.getInsuredValue();
	}

	@Override
	public boolean isSet() {
		// Counts only the box's own value, so a fallback shown by getDisplayValue still reads as
		// not set.
		return getBox() != null && getBox().getInsuredValue().isSet();
	}

	@NotNull
	@Override
	public Class getValueClass() {
		return DBMoney.class;
	}

	@Override
	public boolean isEditableSpecific() {
		return true;
	}

	@Override
	public void setValue(Object value) {
		OrderBox box = getBox();
		if (box == null) {
			return;
		}
		// Null stores DBMoney.of(); any other value has to be a DBMoney or the cast throws
		// ClassCastException.
		box.setInsuredValue(value == null ? DBMoney.of() : (DBMoney) value);
	}

	@NotNull
	@Override
	public String getToolTip() {
		return "The value the box is insured for";
	}
}
