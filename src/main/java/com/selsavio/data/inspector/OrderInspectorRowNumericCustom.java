/*
 * Inspector row for one numbered custom field of an order. The label and the stored field name
 * both come from Order helpers keyed by index. The field is read as a DBString, and writing goes
 * through Order.setNumericCustomField.
 */
package com.selsavio.data.inspector;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;

import org.jetbrains.annotations.NotNull;

/**
 * Row for one of the numbered custom fields of an order ("Custom 1" to "Custom 5").
 */
public class OrderInspectorRowNumericCustom extends OrderInspectorRow {

	/**
	 * Zero-based, passed unchanged to the Order helpers.
	 */
	private final int index;

	/**
	 * @param index 0 for "Custom 1" up to 4 for "Custom 5"
	 */
	public OrderInspectorRowNumericCustom(int index) {
		this.index = index;
	}

	@NotNull
	private DBString getDBStringValue() {
		Order o = getOrder();
		// A missing order gives DBString.of(), so getValue and isSet need no null check.
		return o == null ? DBString.of() : DBString.of(o.getCustom(Order.getNumericCustomFieldName(index)));
	}

	@NotNull
	@Override
	public String getName() {
		return Order.getNumericCustomFieldLabel(index);
	}

	@Override
	public Object getValue() {
		// "<not set>" is passed as the fallback text to DBString.toString.
		return getDBStringValue().toString("<not set>");
	}

	@Override
	public boolean isSet() {
		// A field holding only an empty value counts as not set.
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
		Order o = getOrder();
		if (o == null) {
			return;
		}
		// Null becomes DBString.of(); any other value has to be a DBString or the cast throws.
		o.setNumericCustomField(index, value == null ? DBString.of() : (DBString) value);
	}
}
