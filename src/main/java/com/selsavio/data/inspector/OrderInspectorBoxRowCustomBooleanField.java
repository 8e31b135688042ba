package com.selsavio.data.inspector;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;

import org.jetbrains.annotations.NotNull;

/**
 * Check box row for a yes/no flag kept in a custom field of the box as "true" or "false"; an
 * absent field reads as false.
 */
public class OrderInspectorBoxRowCustomBooleanField extends OrderInspectorBoxRow {

	@NotNull private final String customFieldName;
	@NotNull private final String rowName;

	public OrderInspectorBoxRowCustomBooleanField(@NotNull String customFieldName, @NotNull String rowName) {
		this.customFieldName = customFieldName;
		this.rowName = rowName;
	}

	@NotNull
	@Override
	public String getName() {
		return rowName;
	}

	@Override
	public Object getValue() {
		OrderBox box = getBox();
		// parseBoolean reads null, and anything other than "true" in any case, as false.
		return box != null && Boolean.parseBoolean(box.getCustom(customFieldName));
	}

	@NotNull
	@Override
	public Class getValueClass() {
		return Boolean.class;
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
		// A null or non-Boolean value stores "false". The field is always written, never removed.
		box.setCustom(customFieldName, Boolean.toString(Boolean.TRUE.equals(value)));
	}
}
