package com.selsavio.cordage.data.inspector;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;

import org.jetbrains.annotations.NotNull;

/**
 * The row of a box's carrier package type. The package types a carrier offers are the drop down
 * choices its module gives.
 */
public abstract class OrderInspectorBoxRowPackageType extends OrderInspectorBoxRow {

	@Override
	@NotNull
	public String getName() {
		return "Package Type";
	}

	/**
	 * @return the package types the carrier offers for the row's order
	 */
	@Override
	public abstract String[] getDropDownChoices();

	@Override
	public Object getValue() {
		OrderBox box = getBox();
		if (box == null) {
			// With no box selected, the value is empty and setValue does nothing.
			return "";
		}
		return box.getPackageType().toString("");
	}

	@Override
	@NotNull
	public Class getValueClass() {
		return String.class;
	}

	@Override
	public boolean isSet() {
		// The row counts as set only when there is a box and its package type is not empty.
		return getBox() != null && getBox().getPackageType().isNotEmpty();
	}

	@Override
	public boolean isEditableSpecific() {
		return true;
	}

	@Override
	public boolean isReadOnlyDropDown() {
		return true;
	}

	@Override
	public void setValue(Object value) {
		OrderBox box = getBox();
		if (box == null) {
			return;
		}
		// A null value clears the package type. Any other value is stored by its toString, which
		// should match one of getDropDownChoices.
		box.setPackageType(value == null ? DBString.of() : DBString.of(value.toString(), true));
	}

	@Override
	@NotNull
	public String getNature() {
		return "OrderBox.packageType";
	}

	@Override
	@NotNull
	public String getToolTip() {
		return "The carrier's packaging this box is shipped in";
	}
}
