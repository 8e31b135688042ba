package com.selsavio.data.inspector;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;

import org.jetbrains.annotations.NotNull;

/**
 * Check box row for a yes/no flag kept in a custom field of the order as "true" or "false"; an
 * absent field reads as false.
 */
public class OrderInspectorRowCustomBooleanField extends OrderInspectorRow {

	@NotNull private final String customFieldName;
	@NotNull private final String rowName;

	public OrderInspectorRowCustomBooleanField(@NotNull String customFieldName, @NotNull String rowName) {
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
		Order o = getOrder();
		// parseBoolean reads null, and anything other than "true" in any case, as false.
		return o != null && Boolean.parseBoolean(o.getCustom(customFieldName));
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
		Order o = getOrder();
		if (o == null) {
			return;
		}
		// A null or non-Boolean value stores "false". The field is always written, never removed.
		o.setCustom(customFieldName, Boolean.toString(Boolean.TRUE.equals(value)));
	}
}
