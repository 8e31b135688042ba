/*
 * Inspector drop-down for an order custom field whose choices are fixed when the row is built.
 * Reading maps a missing field or missing order to the empty string, and writing the empty string
 * or null removes the field. isSet tells an absent field apart from any stored text.
 */
package com.selsavio.data.inspector;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Drop-down row for a value kept in a custom field of the order, picked from fixed choices; the
 * empty choice removes the field.
 */
public class OrderInspectorRowCustomFieldDropDown extends OrderInspectorRow {

	@NotNull private final String customFieldName;
	@NotNull private final String rowName;
	@NotNull private final String[] choices;

	public OrderInspectorRowCustomFieldDropDown(@NotNull String customFieldName, @NotNull String rowName, @NotNull Collection<String> choices) {
		this.customFieldName = customFieldName;
		this.rowName = rowName;
		// Copied into a new array, so later changes to the passed collection do not alter the
		// choices.
		this.choices = choices.toArray(new String[choices.size()]);
	}

	@NotNull
	@Override
	public String getName() {
		return rowName;
	}

	@Override
	public Object getValue() {
		Order o = getOrder();
		String value = o == null ? null : o.getCustom(customFieldName);
		// An absent field shows as "", which matches an empty choice if the list has one.
		return value == null ? "" : value;
	}

	@Override
	public boolean isSet() {
		Order o = getOrder();
		// True for any stored text, even text that is not one of the choices.
		return o != null && o.getCustom(customFieldName) != null;
	}

	@NotNull
	@Override
	public Class getValueClass() {
		return String.class;
	}

	@Override
	public String[] getDropDownChoices() {
		// A copy each time, so callers cannot change the stored choices.
		return choices.clone();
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
		String s = (String) value;
		// Null or "" removes the field rather than storing an empty value.
		o.setCustom(customFieldName, s == null || s.isEmpty() ? null : s);
	}
}
