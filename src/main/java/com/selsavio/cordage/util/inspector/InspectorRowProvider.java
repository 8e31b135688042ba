package com.selsavio.cordage.util.inspector;

import com.selsavio.cordage.util.dbtypes.DBType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One row of an inspector: a named value of some class, which may be editable and may have child
 * rows. Rows are found by paths of names (see {@link #getRowByPath(InspectorRowProvider[], String)}).
 */
public abstract class InspectorRowProvider {

	/**
	 * Set by whoever builds the row tree; wrappers set it when handing out their children.
	 */
	@Nullable
	private InspectorRowProvider parent;

	/** The name shown in the row's first column. */
	public abstract String getName();

	/** The row's value. */
	public abstract Object getValue();

	/** The class of the value, which chooses the editor. */
	public abstract Class getValueClass();

	/** Whether this kind of row can be edited at all. */
	public abstract boolean isEditableSpecific();

	/** Whether the row can be edited now. */
	public boolean isEditable() {
		return isEditableSpecific();
	}

	/** Stores a new value; a row that cannot be edited refuses it. */
	public void setValue(Object value) {
		// Every row that is editable must override this, or storing a value throws.
		throw new UnsupportedOperationException("Row '" + getName() + "' can't be edited.");
	}

	/**
	 * Stores a new value edited in editorControl, inside the window parent, for rows whose editing
	 * opens further dialogs; others just store the value.
	 */
	public void setValue(@NotNull Object parent, @Nullable Object editorControl, @Nullable Object value) {
		// The default ignores parent and editorControl.
		setValue(value);
	}

	/** The value as shown; the value itself unless a row shows something else. */
	public Object getDisplayValue() {
		return getValue();
	}

	/** Whether the row holds a value: one that isn't null and, for a database value, is set. */
	public boolean isSet() {
		Object value = getValue();
		// A database value that is unset counts as not set even though the object isn't null.
		return value instanceof DBType ? ((DBType) value).isSet() : value != null;
	}

	/** Whether an unset row still has a value that applies (shown as "(auto)"). */
	public boolean hasEffectiveValue() {
		return false;
	}

	@Nullable
	public String getToolTip() {
		return null;
	}

	/** A link the row's value points to, or null. */
	@Nullable
	public String getLink() {
		return null;
	}

	/** A name for what the row edits, e.g. "OrderBox.weight", that paths can use; null when none. */
	@Nullable
	public String getNature() {
		return null;
	}

	/** The object whose value the row shows and edits. */
	@Nullable
	public Object getTargetObject() {
		return null;
	}

	/** Whether the value is in error. */
	@NotNull
	public InspectorRowStatus getValueStatus() {
		return InspectorRowStatus.NORMAL;
	}

	/** The values a drop-down editor offers, or null for a free value. */
	@Nullable
	public String[] getDropDownChoices() {
		return null;
	}

	/** The drop-down choices as shown. */
	@Nullable
	public String[] getDisplayDropDownChoices() {
		return getDropDownChoices();
	}

	/** Whether only the drop-down choices may be chosen (no typing). */
	public boolean isReadOnlyDropDown() {
		return false;
	}

	public boolean hasChildren() {
		return false;
	}

	@NotNull
	public InspectorRowProvider[] getChildren() {
		return new InspectorRowProvider[0];
	}

	@Nullable
	public InspectorRowProvider getParent() {
		return parent;
	}

	public void setParent(@Nullable InspectorRowProvider parent) {
		this.parent = parent;
	}

	/** Rows are equal when they are of the same class. */
	@Override
	public boolean equals(Object obj) {
		// Two rows of one class are equal even when they show different objects; hashCode follows
		// the same rule.
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	/**
	 * Whether this row answers to one segment of a path: "name:X" matches the name X,
	 * "class:X" the simple class name X, "nature:X" the nature X, and a plain segment the name or
	 * the nature.
	 */
	protected boolean matchesPathSegment(@NotNull String segment) {
		if (segment.startsWith("name:")) {
			// Prefixes are checked first, so a row literally named "class:X" is only found by
			// "name:class:X".
			return segment.substring(5).equals(getName());
		}
		if (segment.startsWith("class:")) {
			return segment.substring(6).equals(getRowClassName());
		}
		if (segment.startsWith("nature:")) {
			return segment.substring(7).equals(getNature());
		}
		// A row without a nature (null) matches by name only.
		return segment.equals(getName()) || segment.equals(getNature());
	}

	/** The simple class name the "class:" path segments match. */
	@NotNull
	protected String getRowClassName() {
		return getClass().getSimpleName();
	}

	/**
	 * The row at path among rows and their descendants, or null. A path is a list of segments
	 * separated by "/", e.g. "/Boxes/Box 1/class:OrderInspectorRowBoxActualWeight" (see
	 * {@link #matchesPathSegment}); a leading "/" is ignored.
	 */
	@Nullable
	public static InspectorRowProvider getRowByPath(@Nullable InspectorRowProvider[] rows, @NotNull String path) {
		// Only one leading "/" is removed.
		String p = path.startsWith("/") ? path.substring(1) : path;
		if (rows == null || p.length() == 0) {
			return null;
		}
		// split drops trailing empty segments, so a trailing "/" is ignored; "a//b" yields an
		// empty segment.
		String[] segments = p.split("/");
		InspectorRowProvider[] level = rows;
		InspectorRowProvider found = null;
		for (String segment : segments) {
			// Reset on each segment so a miss at any level returns null rather than the row found
			// a level up.
			found = null;
			if (level == null) {
				return null;
			}
			for (InspectorRowProvider row : level) {
				// The first matching row wins, and null entries are skipped.
				if (row != null && row.matchesPathSegment(segment)) {
					found = row;
					break;
				}
			}
			if (found == null) {
				return null;
			}
			level = found.getChildren();
		}
		return found;
	}

	/**
	 * The row at path for one box of an order: when boxNumber is 0 or more, a "Box 1" segment of
	 * the path stands for that box ("Box " + (boxNumber + 1)). Rows of a single order are given the
	 * order first.
	 */
	@Nullable
	public static InspectorRowProvider getRowByPath(@Nullable InspectorRowProvider[] rows, @Nullable com.selsavio.cordage.orders.Order order,
			int boxNumber, @NotNull String path) {
		if (rows != null && order != null) {
			for (InspectorRowProvider row : rows) {
				// Only the top-level rows get the order, and they keep it after this call.
				if (row instanceof OrderInspectorRow) {
					((OrderInspectorRow) row).setOrder(order);
				}
			}
		}
		return getRowByPath(rows, pathForBox(path, boxNumber));
	}

	/**
	 * The row at path for one box (as {@link #getRowByPath(InspectorRowProvider[], com.selsavio.cordage.orders.Order, int, String)});
	 * an orderId of 0 or more narrows wrapped rows to those of that order, a negative one keeps
	 * the rows of all orders.
	 */
	@Nullable
	public static InspectorRowProvider getRowByPath(@Nullable InspectorRowProvider[] rows, long orderId, int boxNumber, @NotNull String path) {
		InspectorRowProvider row = getRowByPath(rows, pathForBox(path, boxNumber));
		// Only wrappers are narrowed; a negative orderId keeps the rows of all orders.
		if (row instanceof InspectorRowProviderWrapper && orderId >= 0) {
			return ((InspectorRowProviderWrapper) row).forOrder(orderId);
		}
		return row;
	}

	@NotNull
	private static String pathForBox(@NotNull String path, int boxNumber) {
		if (boxNumber < 0) {
			return path;
		}
		// Only "Box 1" between two slashes is replaced, at every place it occurs; boxNumber 2
		// gives "/Box 3/". A path ending in "/Box 1" is left as it is.
		return path.replace("/Box 1/", "/Box " + (boxNumber + 1) + "/");
	}
}
