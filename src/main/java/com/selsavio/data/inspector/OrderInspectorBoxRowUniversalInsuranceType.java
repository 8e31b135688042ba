/*
 * Inspector drop-down that picks which insurance a box uses and stores the choice in a custom
 * field of the box. The choices are NONE, CARRIER and then the types InsuranceTypeProviders
 * reports. Reading goes through CoreOrderBoxService's effective type, so an unset field shows as
 * NONE.
 */
package com.selsavio.data.inspector;

import com.selsavio.cordage.insurance.InsuranceTypeProviders;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.orders.CoreOrderBoxService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Drop-down row for the insurance a box is insured with: none, the carrier's own, or one of the
 * installed insurances.
 */
public class OrderInspectorBoxRowUniversalInsuranceType extends OrderInspectorBoxRow {

	/**
	 * Shown as a choice but never stored: picking it removes the custom field.
	 */
	public static final String NONE = "None";
	/**
	 * Stored as this literal text when chosen.
	 */
	public static final String CARRIER = "Carrier";

	@NotNull
	@Override
	public String getName() {
		return "Insurance";
	}

	@Override
	public Object getValue() {
		OrderBox box = getBox();
		// With no box the row shows an empty string, not NONE.
		return box == null ? "" : CoreOrderBoxService.getEffectiveInsuranceType(box).toString(NONE);
	}

	@NotNull
	@Override
	public Class getValueClass() {
		return String.class;
	}

	@Override
	public String[] getDropDownChoices() {
		List<String> choices = new ArrayList<>();
		choices.add(NONE);
		choices.add(CARRIER);
		// Provider types follow the two fixed entries in the order the provider returns them;
		// nothing removes duplicates.
		choices.addAll(InsuranceTypeProviders.getInstance().getInsuranceTypes());
		return choices.toArray(new String[choices.size()]);
	}

	@Override
	public boolean isEditableSpecific() {
		// Without a box there is nothing to write to, so the row is read-only.
		return getBox() != null;
	}

	@Override
	public void setValue(Object value) {
		OrderBox box = getBox();
		if (box == null) {
			return;
		}
		String s = (String) value;
		// Null, empty and NONE all store null, which removes the field; any other choice is stored
		// as given.
		box.setCustom(CoreOrderBoxService.INSURANCE_TYPE_CUSTOM_NAME, s == null || s.isEmpty() || NONE.equals(s) ? null : s);
	}

	@NotNull
	@Override
	public String getToolTip() {
		return "The insurance the box is insured with";
	}
}
