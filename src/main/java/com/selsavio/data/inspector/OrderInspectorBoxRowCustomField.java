/*
 * Shows and edits a text value stored under a custom field name on the row's box. Reads wrap the
 * field in a DBString, and isSet counts only a non-empty value. Without a box, reads behave as for
 * an absent field and writes do nothing.
 */
package com.selsavio.data.inspector;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;

import org.jetbrains.annotations.NotNull;

/**
 * Text row for a value kept in a custom field of the box; an empty value removes the field.
 */
public class OrderInspectorBoxRowCustomField extends OrderInspectorBoxRow {

	@NotNull private final String customFieldName;
	@NotNull private final String rowName;

	public OrderInspectorBoxRowCustomField(@NotNull String customFieldName, @NotNull String rowName) {
		this.customFieldName = customFieldName;
		this.rowName = rowName;
	}

	@NotNull
	private DBString getDBStringValue() {
		OrderBox box = getBox();
		// A row with no box reads the same as a box lacking the field.
		return box == null ? DBString.of() : DBString.of(box.getCustom(customFieldName));
	}

	@NotNull
	@Override
	public String getName() {
		return rowName;
	}

	@Override
	public Object getValue() {
		return getDBStringValue().toString("<not set>");
	}

	@Override
	public boolean isSet() {
		return getDBStringValue().isNotEmpty();
	}

	@NotNull
	@Override
	public Class getValueClass() {
		return DBString.class;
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
		// Values must be DBString or null, as getValueClass declares; any other class makes this
		// cast throw ClassCastException.
		DBString s = (DBString) value;
		// Passing null for a null or empty value clears the field instead of storing an empty
		// string.
		box.setCustom(customFieldName, s == null || s.isEmpty() ? null : s.toString());
	}
}
