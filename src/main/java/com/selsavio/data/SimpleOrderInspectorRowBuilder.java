package com.selsavio.data;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes an order inspector row by its name, tool tip, value type and the getter and setter
 * that read and write the value on the order; create() makes a new row from the description.
 * Without a setter the row is read only.
 */
@SuppressWarnings("deprecation")
public class SimpleOrderInspectorRowBuilder {

	@NotNull private final String name;
	@NotNull private String toolTip = "";
	@NotNull private Class<?> type = DBString.class;
	@Nullable private OrderValueGetter getter;
	@Nullable private OrderValueSetter setter;

	public SimpleOrderInspectorRowBuilder(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	public SimpleOrderInspectorRowBuilder toolTip(@NotNull String toolTip) {
		this.toolTip = toolTip;
		return this;
	}

	/**
	 * The class of the row's value; DBString unless set.
	 */
	@NotNull
	public SimpleOrderInspectorRowBuilder type(@NotNull Class<?> type) {
		this.type = type;
		return this;
	}

	@NotNull
	public SimpleOrderInspectorRowBuilder getter(@NotNull OrderValueGetter getter) {
		this.getter = getter;
		return this;
	}

	@NotNull
	public SimpleOrderInspectorRowBuilder setter(@NotNull OrderValueSetter setter) {
		this.setter = setter;
		return this;
	}

	@NotNull
	public OrderInspectorRow create() {
		// The builder's current values are captured, so later builder calls do not change rows
		// already created.
		final String rowName = name;
		final String rowToolTip = toolTip;
		final Class<?> rowType = type;
		final OrderValueGetter rowGetter = getter;
		final OrderValueSetter rowSetter = setter;
		return new OrderInspectorRow() {
			@Override
			public Object getValue() {
				Order o = getOrder();
				// Without an order or a getter, the value is null.
				if (o == null || rowGetter == null) {
					return null;
				}
				return rowGetter.getValue(o);
			}

			@NotNull
			@Override
			public Class getValueClass() {
				return rowType;
			}

			@NotNull
			@Override
			public String getName() {
				return rowName;
			}

			@Override
			public boolean isEditableSpecific() {
				// A row is editable only when a setter was given; OrderInspectorRow.isEditable
				// also requires an order.
				return rowSetter != null;
			}

			@Override
			public void setValue(Object value) {
				Order o = getOrder();
				// Without an order or a setter, writes are silently ignored.
				if (o == null || rowSetter == null) {
					return;
				}
				rowSetter.setValue(o, value);
			}

			@NotNull
			@Override
			public String getToolTip() {
				return rowToolTip;
			}
		};
	}
}
