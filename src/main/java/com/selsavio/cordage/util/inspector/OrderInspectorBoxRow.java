package com.selsavio.cordage.util.inspector;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.data.OrderInspectorRowFromFieldDescription;
import com.selsavio.cordage.orders.OrderBox;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inspector row that shows a value of one box of an order.
 */
public abstract class OrderInspectorBoxRow extends OrderInspectorRow {

	/**
	 * Null until setOrderBox is called; getTargetObject then returns null.
	 */
	@Nullable
	private OrderBox box;

	/** A row showing the field the description tells of the row's box. */
	@NotNull
	public static OrderInspectorBoxRow boxRow(@NotNull FieldDescription description) {
		// The row delegates to a field-description row that reads and writes the box instead of
		// the order.
		return new FieldRow(description);
	}

	@Nullable
	public OrderBox getBox() {
		return box;
	}

	public void setOrderBox(@Nullable OrderBox box) {
		this.box = box;
	}

	/** The box the row edits. */
	@Override
	@Nullable
	public Object getTargetObject() {
		return getBox();
	}

	/** Rows are equal when they are of the same class and show the same order and box. */
	@Override
	public boolean equals(Object obj) {
		// The cast below depends on super.equals having already returned false for rows of another
		// class.
		if (!super.equals(obj)) {
			return false;
		}
		OrderBox other = ((OrderInspectorBoxRow) obj).box;
		return box == null ? other == null : box.equals(other);
	}

	@Override
	public int hashCode() {
		// The box is left out of the hash. Equal rows still hash alike, but rows that differ only
		// in box collide.
		return super.hashCode();
	}

	/**
	 * A box row for a field description; it reads and writes the field of its box as a
	 * {@link OrderInspectorRowFromFieldDescription} does for an order.
	 */
	private static class FieldRow extends OrderInspectorBoxRow {
		@NotNull
		private final OrderInspectorRowFromFieldDescription field;

		FieldRow(@NotNull FieldDescription description) {
			// getBox() here resolves to the enclosing FieldRow, because the delegate is an
			// OrderInspectorRow and has no such method. So the delegate targets the box the outer
			// row currently holds.
			field = new OrderInspectorRowFromFieldDescription(description) {
				@Override
				public Object getTargetObject() {
					return getBox();
				}
			};
		}

		@Override
		public void setOrder(@Nullable com.selsavio.cordage.orders.Order order) {
			// The delegate keeps its own order, so it is set on both. Otherwise its order-based
			// checks would see null.
			super.setOrder(order);
			field.setOrder(order);
		}

		@Override
		public String getName() {
			return field.getName();
		}

		@Override
		public String getToolTip() {
			return field.getToolTip();
		}

		@Override
		public String getNature() {
			return field.getNature();
		}

		@Override
		public Class getValueClass() {
			return field.getValueClass();
		}

		@Override
		public Object getValue() {
			return field.getValue();
		}

		@Override
		public boolean isSet() {
			return field.isSet();
		}

		@Override
		public boolean isEditableSpecific() {
			return field.isEditableSpecific();
		}

		@Override
		public void setValue(Object value) {
			field.setValue(value);
		}

		@Override
		public String[] getDropDownChoices() {
			return field.getDropDownChoices();
		}

		@Override
		public boolean isReadOnlyDropDown() {
			return field.isReadOnlyDropDown();
		}

		@Override
		public boolean equals(Object obj) {
			// Field descriptions are compared by identity, so two equal but distinct descriptions
			// make unequal rows.
			return super.equals(obj) && field.getFieldDescription() == ((FieldRow) obj).field.getFieldDescription();
		}

		@Override
		public int hashCode() {
			// Example: a super hash of 2 and a description hash of 5 give 2 * 31 + 5 = 67.
			return super.hashCode() * 31 + field.getFieldDescription().hashCode();
		}
	}
}
