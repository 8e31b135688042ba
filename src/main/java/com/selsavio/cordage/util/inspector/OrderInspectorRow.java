package com.selsavio.cordage.util.inspector;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.data.OrderInspectorRowFromFieldDescription;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderDataStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inspector row that shows a value of one order.
 */
public abstract class OrderInspectorRow extends InspectorRowProvider {

	/**
	 * Null until setOrder is called; isEditable and getTargetObject depend on it.
	 */
	@Nullable
	private Order order;

	/** A row showing the field the description tells of the row's order. */
	@NotNull
	public static OrderInspectorRow orderRow(@NotNull FieldDescription description) {
		return new OrderInspectorRowFromFieldDescription(description);
	}

	@Nullable
	public Order getOrder() {
		return order;
	}

	public void setOrder(@Nullable Order order) {
		this.order = order;
	}

	/** The order the row edits. */
	@Override
	@Nullable
	public Object getTargetObject() {
		return getOrder();
	}

	/** Editable when the row has an order and its kind of row is editable. */
	@Override
	public boolean isEditable() {
		// Without an order the row is never editable, whatever isEditableSpecific says.
		return getOrder() != null && isEditableSpecific();
	}

	/** Whether the value is fine for the order; rows whose value can be wrong override this. */
	public OrderDataStatus getValueOrderStatus() {
		return OrderDataStatus.NORMAL;
	}

	@Override
	@NotNull
	public InspectorRowStatus getValueStatus() {
		// Every order status other than NORMAL maps to ERRONEOUS.
		return getValueOrderStatus() == OrderDataStatus.NORMAL ? InspectorRowStatus.NORMAL : InspectorRowStatus.ERRONEOUS;
	}

	/** Rows are equal when they are of the same class and show the same order. */
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// The cast depends on super.equals having rejected objects of another class.
		Order other = ((OrderInspectorRow) obj).order;
		return order == null ? other == null : order.equals(other);
	}

	@Override
	public int hashCode() {
		// Equal rows have equal orders, so leaving the order out keeps the hash consistent with
		// equals.
		return super.hashCode();
	}
}
