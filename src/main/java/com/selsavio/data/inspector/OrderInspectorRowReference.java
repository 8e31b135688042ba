package com.selsavio.data.inspector;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.orders.CoreOrderService;

import org.jetbrains.annotations.NotNull;

/**
 * Row for a reference of the order (printed on its labels). The reference is kept on the boxes;
 * without one the reference setting fills it in, which the row shows.
 */
public class OrderInspectorRowReference extends OrderInspectorRow {

	private final int index;

	/**
	 * @param index 0 for the first reference, 1 for the second
	 */
	public OrderInspectorRowReference(int index) {
		this.index = index;
	}

	@NotNull
	private OrderBox.CustomNames field() {
		// Any index other than 0 selects the second reference.
		return index == 0 ? OrderBox.CustomNames.REFERENCE_1 : OrderBox.CustomNames.REFERENCE_2;
	}

	@NotNull
	@Override
	public String getName() {
		// Example: index 0 gives "Reference 1".
		return "Reference " + (index + 1);
	}

	@Override
	public Object getDisplayValue() {
		Order o = getOrder();
		if (o == null) {
			return "<not set>";
		}
		// The display includes the setting's fallback, while getValue returns only what is stored.
		DBString effective = index == 0 ? CoreOrderService.getEffectiveReference1(o) : CoreOrderService.getEffectiveReference2(o);
		return effective.toString("<not set>");
	}

	@Override
	public Object getValue() {
		Order o = getOrder();
		OrderBox[] boxes = o == null ? new OrderBox[0] : o.getBoxes();
		// Only the first box is read, since setValue writes the same text to every box. With no
		// boxes, the value is unset.
		return boxes.length == 0 ? DBString.of() : DBString.of(boxes[0].getCustom(field().getName()));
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

	/**
	 * Sets the reference on every box of the order; an empty value goes back to the setting.
	 */
	@Override
	public void setValue(Object value) {
		Order o = getOrder();
		if (o == null) {
			return;
		}
		DBString s = (DBString) value;
		// An order without boxes keeps nothing. Null or empty removes the field from each box.
		for (OrderBox box : o.getBoxes()) {
			box.setCustom(field().getName(), s == null || s.isEmpty() ? null : s.toString());
		}
	}
}
