package com.selsavio.cordage.data;

import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBType;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.orders.ValueAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An inspector row that shows and edits one field of its target object (the row's order; rows of
 * boxes or items override getTargetObject), as its field description tells:
 * the row's name, tool tip, value class and drop down choices come from the description, and the
 * value is read and written through the description's accessor and editor conversions.
 */
public class OrderInspectorRowFromFieldDescription extends OrderInspectorRow {

	@NotNull
	protected final FieldDescription description;

	public OrderInspectorRowFromFieldDescription(@NotNull FieldDescription description) {
		this.description = description;
	}

	@NotNull
	public FieldDescription getFieldDescription() {
		return description;
	}

	@Override
	@NotNull
	public String getName() {
		String name = description.getDisplayName();
		return name != null ? name : "";
	}

	@Override
	@NotNull
	public String getToolTip() {
		String toolTip = description.getToolTip();
		return toolTip != null ? toolTip : getName();
	}

	@Override
	@NotNull
	public String getNature() {
		Object target = getTargetObject();
		// Without a target the owner reads "Order"; a description without a property gives
		// "Order.null".
		String owner = target != null ? target.getClass().getSimpleName() : "Order";
		return owner + "." + description.getProperty();
	}

	@Override
	@NotNull
	public Class getValueClass() {
		// The editor value class comes first, then the property class, then String.
		if (description.getEditorValueClass() != null) {
			return description.getEditorValueClass();
		}
		if (description.getPropertyClass() != null) {
			return description.getPropertyClass();
		}
		return String.class;
	}

	/**
	 * @return the property value of the target object, as the editor takes it
	 */
	@Override
	public Object getValue() {
		Object target = getTargetObject();
		ValueAccessor accessor = description.getAccessor();
		if (target == null || accessor == null) {
			// An empty string, not null, when there is nothing to read.
			return "";
		}
		@SuppressWarnings("unchecked")
		Object value = accessor.getValue(target);
		// The conversion is called even when the value is null.
		if (description.getPropertyToEditorValue() != null) {
			return description.getPropertyToEditorValue().transform(value);
		}
		return value;
	}

	@Override
	public boolean isSet() {
		Object target = getTargetObject();
		ValueAccessor accessor = description.getAccessor();
		if (target == null || accessor == null) {
			return false;
		}
		@SuppressWarnings("unchecked")
		Object value = accessor.getValue(target);
		// A DBType counts by its own isSet, so a non-null but unset value is not set.
		if (value instanceof DBType) {
			return ((DBType) value).isSet();
		}
		return value != null;
	}

	@Override
	public boolean isEditableSpecific() {
		// Matches setValue, which ignores values when there is no target or accessor.
		return getTargetObject() != null && description.getAccessor() != null;
	}

	/**
	 * Writes an editor value to the target object's property.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object value) {
		Object target = getTargetObject();
		ValueAccessor accessor = description.getAccessor();
		if (target == null || accessor == null) {
			return;
		}
		// The editor value is converted before writing, null included.
		Object propertyValue = description.getEditorValueToProperty() != null
				? description.getEditorValueToProperty().transform(value)
				: value;
		accessor.setValue(target, propertyValue);
	}

	/**
	 * @return the description's options, null when the field takes any value
	 */
	@Override
	@Nullable
	public String[] getDropDownChoices() {
		DBString[] options = description.getOptions();
		if (options == null) {
			return null;
		}
		String[] choices = new String[options.length];
		for (int i = 0; i < options.length; i++) {
			choices[i] = options[i].toString("");
		}
		return choices;
	}

	@Override
	public boolean isReadOnlyDropDown() {
		// Restriction without options leaves the field free to edit.
		return description.getOptions() != null && description.isRestrictedToOptions();
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) {
			return false;
		}
		// Descriptions are compared by identity, so a row built from a copy() of a description is
		// a different row. FieldDescription does not override hashCode, so hashCode agrees with
		// this.
		return description == ((OrderInspectorRowFromFieldDescription) obj).description;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + description.hashCode();
	}
}
