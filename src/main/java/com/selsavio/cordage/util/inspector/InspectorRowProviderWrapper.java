package com.selsavio.cordage.util.inspector;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One inspector row standing for the same row of several objects (for example of every selected
 * order): it shows their common value and sets a new value on all of them.
 */
public class InspectorRowProviderWrapper extends InspectorRowProvider {

	/**
	 * setActual keeps the given list itself and getActual returns it, so changes to it show in
	 * this row.
	 */
	@NotNull
	private ArrayList<InspectorRowProvider> actual = new ArrayList<InspectorRowProvider>();

	@NotNull
	private final StableWrapperArray children = new StableWrapperArray();

	/** The rows this row stands for. */
	@NotNull
	public ArrayList<InspectorRowProvider> getActual() {
		return actual;
	}

	public void setActual(@NotNull ArrayList<InspectorRowProvider> actual) {
		this.actual = actual;
	}

	@Nullable
	private InspectorRowProvider first() {
		// The first row alone decides the name, class, tool tip, link, nature and drop-down
		// choices.
		return actual.isEmpty() ? null : actual.get(0);
	}

	@Override
	public String getName() {
		InspectorRowProvider first = first();
		return first == null ? "" : first.getName();
	}

	/** The value the rows share, or null when they differ. */
	@Override
	public Object getValue() {
		InspectorRowProvider first = first();
		if (first == null) {
			return null;
		}
		Object value = first.getValue();
		for (int i = 1; i < actual.size(); i++) {
			Object other = actual.get(i).getValue();
			// Compared with equals, so weights that differ only in scale count as shared. A shared
			// null and differing values both give null.
			if (value == null ? other != null : !value.equals(other)) {
				return null;
			}
		}
		return value;
	}

	/** The display value the rows share, or null when they differ. */
	@Override
	public Object getDisplayValue() {
		InspectorRowProvider first = first();
		if (first == null) {
			return null;
		}
		Object value = first.getDisplayValue();
		for (int i = 1; i < actual.size(); i++) {
			Object other = actual.get(i).getDisplayValue();
			if (value == null ? other != null : !value.equals(other)) {
				return null;
			}
		}
		return value;
	}

	/** Sets the value on every row. */
	@Override
	public void setValue(Object value) {
		// If one row throws, the rows before it keep the new value.
		for (InspectorRowProvider row : actual) {
			row.setValue(value);
		}
	}

	@Override
	public Class getValueClass() {
		InspectorRowProvider first = first();
		// With no rows the value class is String.
		return first == null ? String.class : first.getValueClass();
	}

	/** Editable when there are rows and every one of them is. */
	@Override
	public boolean isEditableSpecific() {
		if (actual.isEmpty()) {
			return false;
		}
		for (InspectorRowProvider row : actual) {
			if (!row.isEditableSpecific()) {
				return false;
			}
		}
		return true;
	}

	/** Editable when there are rows and every one of them is. */
	@Override
	public boolean isEditable() {
		// Uses isEditable, not isEditableSpecific, so a row that can't be edited right now blocks
		// the edit too.
		if (actual.isEmpty()) {
			return false;
		}
		for (InspectorRowProvider row : actual) {
			if (!row.isEditable()) {
				return false;
			}
		}
		return true;
	}

	/** Set when every row is set and they share one value. */
	@Override
	public boolean isSet() {
		if (actual.isEmpty()) {
			return false;
		}
		for (InspectorRowProvider row : actual) {
			if (!row.isSet()) {
				return false;
			}
		}
		// Rows that are all set but hold different values don't count as set.
		return getValue() != null;
	}

	@Override
	public boolean hasEffectiveValue() {
		for (InspectorRowProvider row : actual) {
			// Each row needs a value or an effective value; no rows gives false.
			if (!row.isSet() && !row.hasEffectiveValue()) {
				return false;
			}
		}
		return !actual.isEmpty();
	}

	@Override
	public String getToolTip() {
		InspectorRowProvider first = first();
		return first == null ? null : first.getToolTip();
	}

	@Override
	public String getLink() {
		InspectorRowProvider first = first();
		return first == null ? null : first.getLink();
	}

	@Override
	public String getNature() {
		InspectorRowProvider first = first();
		return first == null ? null : first.getNature();
	}

	@Override
	protected String getRowClassName() {
		InspectorRowProvider first = first();
		return first == null ? getClass().getSimpleName() : first.getRowClassName();
	}

	/** Erroneous when any row is. */
	@Override
	public InspectorRowStatus getValueStatus() {
		for (InspectorRowProvider row : actual) {
			// The first status other than NORMAL in row order is returned.
			if (row.getValueStatus() != InspectorRowStatus.NORMAL) {
				return row.getValueStatus();
			}
		}
		return InspectorRowStatus.NORMAL;
	}

	@Override
	public String[] getDropDownChoices() {
		InspectorRowProvider first = first();
		return first == null ? null : first.getDropDownChoices();
	}

	@Override
	public String[] getDisplayDropDownChoices() {
		InspectorRowProvider first = first();
		return first == null ? null : first.getDisplayDropDownChoices();
	}

	@Override
	public boolean isReadOnlyDropDown() {
		InspectorRowProvider first = first();
		return first != null && first.isReadOnlyDropDown();
	}

	@Override
	public boolean hasChildren() {
		InspectorRowProvider first = first();
		return first != null && first.hasChildren();
	}

	/**
	 * The children as wrappers: the n-th wrapper stands for the n-th child of every row (rows
	 * with fewer children add nothing to the later wrappers). The same wrappers are given each
	 * time, so a viewer finds a child it was given before.
	 */
	@Override
	@NotNull
	public InspectorRowProviderWrapper[] getChildren() {
		ArrayList<ArrayList<InspectorRowProvider>> grouped = new ArrayList<ArrayList<InspectorRowProvider>>();
		for (InspectorRowProvider row : actual) {
			InspectorRowProvider[] children = row.getChildren();
			for (int i = 0; i < children.length; i++) {
				// Rows with 3 and 2 children give three wrappers, standing for 2, 2 and 1 rows.
				if (grouped.size() <= i) {
					grouped.add(new ArrayList<InspectorRowProvider>());
				}
				grouped.get(i).add(children[i]);
			}
		}
		// Sized before the loop so every index read below exists.
		children.setSize(grouped.size());
		InspectorRowProviderWrapper[] r = new InspectorRowProviderWrapper[grouped.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = children.get(i);
			// The same wrapper objects get their new rows here, so references held from an earlier
			// call see the current rows.
			r[i].setActual(grouped.get(i));
			r[i].setParent(this);
		}
		return r;
	}

	/** A wrapper of only the rows of the order with the given id. */
	@NotNull
	InspectorRowProviderWrapper forOrder(long orderId) {
		ArrayList<InspectorRowProvider> rows = new ArrayList<InspectorRowProvider>();
		for (InspectorRowProvider row : actual) {
			if (row instanceof OrderInspectorRow) {
				OrderInspectorRow orderRow = (OrderInspectorRow) row;
				// Rows of another class or with no order are dropped; an empty result is neither
				// editable nor set.
				if (orderRow.getOrder() != null && orderRow.getOrder().getTrueIdLong() == orderId) {
					rows.add(row);
				}
			}
		}
		// A new wrapper on every call, not one of the kept children, and with identity equality it
		// never equals an earlier one.
		InspectorRowProviderWrapper r = new InspectorRowProviderWrapper();
		r.setActual(rows);
		r.setParent(getParent());
		return r;
	}

	/** A wrapper is only equal to itself, so a viewer keeps it as its element while its rows change. */
	@Override
	public boolean equals(Object obj) {
		// hashCode uses identity too, to match.
		return this == obj;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}
}
