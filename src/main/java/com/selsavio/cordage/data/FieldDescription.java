package com.selsavio.cordage.data;

import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.ValueAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes one field of a data object (an order, a box, an item, a product): the name shown to the
 * user, the property it is read and written through, the database column it is stored in, and the
 * conversions between the property value and the values of editors and CSV files.
 *
 * Descriptions are made with {@link #builder()} or from another one with {@link #copy()}.
 */
public class FieldDescription {

	@Nullable
	private final String displayName;
	@Nullable
	private final String toolTip;
	@Nullable
	private final String property;
	@Nullable
	private final Class propertyClass;
	@Nullable
	private final String dbColumn;
	@Nullable
	private final Class editorValueClass;
	@Nullable
	private final Integer defaultWidth;
	@Nullable
	private final Transformer editorValueToProperty;
	@Nullable
	private final Transformer propertyToEditorValue;
	@Nullable
	private final Transformer toCsvString;
	@Nullable
	private final Transformer fromCsvString;
	@Nullable
	private final ValueAccessor accessor;
	@Nullable
	private final DBString[] options;
	@Nullable
	private final DBString defaultOption;
	private final boolean restrictedToOptions;
	@NotNull
	private final FieldDescription[] children;

	private FieldDescription(@NotNull Builder b) {
		this.displayName = b.displayName;
		this.toolTip = b.toolTip;
		this.property = b.property;
		this.propertyClass = b.propertyClass;
		this.dbColumn = b.dbColumn;
		this.editorValueClass = b.editorValueClass;
		this.defaultWidth = b.defaultWidth;
		this.editorValueToProperty = b.editorValueToProperty;
		this.propertyToEditorValue = b.propertyToEditorValue;
		this.toCsvString = b.toCsvString;
		this.fromCsvString = b.fromCsvString;
		// An accessor set on the builder wins; otherwise one is derived from the property name.
		// With neither, the accessor is null.
		this.accessor = b.accessor != null ? b.accessor
				: (b.property != null ? new PropertyAccessor(b.property, b.propertyClass) : null);
		// The options and children arrays are kept as given, not copied, so later changes to them
		// show in this description.
		this.options = b.options;
		this.defaultOption = b.defaultOption;
		this.restrictedToOptions = b.restrictedToOptions;
		this.children = b.children;
	}

	/**
	 * @return a builder for a new description
	 */
	@NotNull
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * @return a builder that starts with every setting of this description
	 */
	@NotNull
	public Builder copy() {
		Builder b = new Builder();
		b.displayName = displayName;
		b.toolTip = toolTip;
		b.property = property;
		b.propertyClass = propertyClass;
		b.dbColumn = dbColumn;
		b.editorValueClass = editorValueClass;
		b.defaultWidth = defaultWidth;
		b.editorValueToProperty = editorValueToProperty;
		b.propertyToEditorValue = propertyToEditorValue;
		b.toCsvString = toCsvString;
		b.fromCsvString = fromCsvString;
		// An accessor derived from the property is derived again on build, so that a copy bound
		// to another property reads that property.
		b.accessor = accessor instanceof PropertyAccessor ? null : accessor;
		b.options = options;
		b.defaultOption = defaultOption;
		b.restrictedToOptions = restrictedToOptions;
		// The copy shares the options and children arrays with this description.
		b.children = children;
		return b;
	}

	/**
	 * Finds the description of a property among the descriptions a class offers: the one its
	 * public static method get&lt;propertyName&gt;FieldDescription() returns, else the one of its
	 * public static fields and parameterless public static methods that describes the property.
	 * @param propertyName the property name
	 * @param holder the class holding the descriptions
	 * @return the description of the property
	 * @throws IllegalArgumentException if the class offers no description of the property
	 */
	@NotNull
	public static FieldDescription getForProperty(@NotNull String propertyName, @NotNull Class holder) {
		try {
			// The name is joined as given, without capitalizing: for "weight" the method looked up
			// is getweightFieldDescription(). getMethod finds only public methods, inherited ones
			// included.
			Method named = holder.getMethod("get" + propertyName + "FieldDescription");
			// A method that isn't static or returns another type is passed over, as is a null
			// result; the search then goes on with the fields.
			if (Modifier.isStatic(named.getModifiers()) && FieldDescription.class.isAssignableFrom(named.getReturnType())) {
				FieldDescription d = (FieldDescription) named.invoke(null);
				if (d != null) {
					return d;
				}
			}
		} catch (NoSuchMethodException e) {
			// looked up by property below
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to get the description of " + propertyName + ".", e);
		} catch (InvocationTargetException e) {
			// The exception thrown by the describing method is passed on as the cause, not the
			// reflection wrapper.
			throw new IllegalStateException("Unable to get the description of " + propertyName + ".", e.getCause());
		}
		// Fields are matched by the property name the description holds. getFields gives no
		// particular order, so if two fields describe the same property, which one is returned is
		// not defined.
		for (Field f : holder.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && FieldDescription.class.isAssignableFrom(f.getType())) {
				try {
					FieldDescription d = (FieldDescription) f.get(null);
					if (d != null && propertyName.equals(d.getProperty())) {
						return d;
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Unable to read " + f + ".", e);
				}
			}
		}
		// Every parameterless public static method returning a description is called until one
		// matches, so all of them must be callable without arguments at any time.
		for (Method m : holder.getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0
					&& FieldDescription.class.isAssignableFrom(m.getReturnType())) {
				try {
					FieldDescription d = (FieldDescription) m.invoke(null);
					if (d != null && propertyName.equals(d.getProperty())) {
						return d;
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Unable to call " + m + ".", e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException("Unable to call " + m + ".", e.getCause());
				}
			}
		}
		throw new IllegalArgumentException("No field description for property '" + propertyName + "' in " + holder.getName() + ".");
	}

	/** @return the name shown to the user */
	@Nullable
	public String getDisplayName() {
		return displayName;
	}

	@Nullable
	public String getToolTip() {
		return toolTip;
	}

	/** @return the name of the property the value is read and written through */
	@Nullable
	public String getProperty() {
		return property;
	}

	/** @return the class of the property value */
	@Nullable
	public Class getPropertyClass() {
		return propertyClass;
	}

	/** @return the database column the value is stored in, null if it isn't stored in a column */
	@Nullable
	public String getDbColumn() {
		return dbColumn;
	}

	/** @return the class of the value editors show and take */
	@Nullable
	public Class getEditorValueClass() {
		return editorValueClass;
	}

	/** @return the default column width, null for the caller's default */
	@Nullable
	public Integer getDefaultWidth() {
		return defaultWidth;
	}

	/** @return converts an editor value to a property value, null to use the value as it is */
	@Nullable
	public Transformer getEditorValueToProperty() {
		return editorValueToProperty;
	}

	/** @return converts a property value to an editor value, null to use the value as it is */
	@Nullable
	public Transformer getPropertyToEditorValue() {
		return propertyToEditorValue;
	}

	/** @return converts a property value to its CSV text, null for the caller's default */
	@Nullable
	public Transformer getToCsvString() {
		return toCsvString;
	}

	/** @return converts CSV text to a property value, null for the caller's default */
	@Nullable
	public Transformer getFromCsvString() {
		return fromCsvString;
	}

	/** @return reads and writes the value on a target object */
	@Nullable
	public ValueAccessor getAccessor() {
		return accessor;
	}

	/** @return the values offered for the field, null if it takes any value */
	@Nullable
	public DBString[] getOptions() {
		return options;
	}

	/** @return the option used when none is set, null if there is none */
	@Nullable
	public DBString getDefaultOption() {
		return defaultOption;
	}

	/** @return true if the field takes only one of its options */
	public boolean isRestrictedToOptions() {
		return restrictedToOptions;
	}

	/** @return the descriptions of the parts of a compound field, empty for a simple one */
	@NotNull
	public FieldDescription[] getChildren() {
		return children;
	}

	@Override
	public String toString() {
		// Falls back to the property name, so a description with neither prints
		// "FieldDescription[null]".
		return "FieldDescription[" + (displayName != null ? displayName : property) + "]";
	}

	/**
	 * Reads and writes a property through its public getter (getX or isX) and setter (setX).
	 */
	private static class PropertyAccessor implements ValueAccessor<Object, Object> {
		@NotNull
		private final String property;
		@Nullable
		private final Class propertyClass;

		PropertyAccessor(@NotNull String property, @Nullable Class propertyClass) {
			this.property = property;
			this.propertyClass = propertyClass;
		}

		@NotNull
		private String capitalized() {
			// Turns "weight" into "Weight", giving getWeight, isWeight and setWeight. An empty
			// property name fails at charAt(0).
			return Character.toUpperCase(property.charAt(0)) + property.substring(1);
		}

		@Override
		@Nullable
		public Object getValue(@NotNull Object target) {
			Method getter;
			try {
				// getX is tried before isX, and only public methods without parameters are found.
				getter = target.getClass().getMethod("get" + capitalized());
			} catch (NoSuchMethodException e) {
				try {
					getter = target.getClass().getMethod("is" + capitalized());
				} catch (NoSuchMethodException e2) {
					throw new IllegalArgumentException("No getter for property '" + property + "' in " + target.getClass().getName() + ".", e2);
				}
			}
			return invoke(getter, target);
		}

		@Override
		public void setValue(@NotNull Object target, @Nullable Object value) {
			Method setter = null;
			// The setter taking exactly the property class is preferred; without one, any public
			// one-argument setX that accepts the value is taken.
			if (propertyClass != null) {
				try {
					setter = target.getClass().getMethod("set" + capitalized(), propertyClass);
				} catch (NoSuchMethodException e) {
					// looked up by name below
				}
			}
			if (setter == null) {
				for (Method m : target.getClass().getMethods()) {
					if (m.getName().equals("set" + capitalized()) && m.getParameterTypes().length == 1
							&& (value == null || box(m.getParameterTypes()[0]).isInstance(value))) {
						setter = m;
						break;
					}
				}
			}
			if (setter == null) {
				throw new IllegalArgumentException("No setter for property '" + property + "' in " + target.getClass().getName() + ".");
			}
			invoke(setter, target, value);
		}

		@NotNull
		private static Class box(@NotNull Class c) {
			if (!c.isPrimitive()) return c;
			if (c == boolean.class) return Boolean.class;
			if (c == int.class) return Integer.class;
			if (c == long.class) return Long.class;
			if (c == double.class) return Double.class;
			if (c == float.class) return Float.class;
			if (c == short.class) return Short.class;
			if (c == byte.class) return Byte.class;
			// Only char is left once the other primitives are handled.
			return Character.class;
		}

		@Nullable
		private Object invoke(@NotNull Method m, @NotNull Object target, Object... args) {
			try {
				return m.invoke(target, args);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException("Unable to access property '" + property + "'.", e);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// Unchecked exceptions of the getter or setter are rethrown as they are; only
				// checked ones are wrapped.
				if (cause instanceof RuntimeException) throw (RuntimeException) cause;
				if (cause instanceof Error) throw (Error) cause;
				throw new IllegalStateException("Accessing property '" + property + "' failed.", cause);
			}
		}
	}

	/**
	 * Collects the settings of a description.
	 */
	public static class Builder {
		private String displayName;
		private String toolTip;
		private String property;
		private Class propertyClass;
		private String dbColumn;
		private Class editorValueClass;
		private Integer defaultWidth;
		private Transformer editorValueToProperty;
		private Transformer propertyToEditorValue;
		private Transformer toCsvString;
		private Transformer fromCsvString;
		private ValueAccessor accessor;
		private DBString[] options;
		private DBString defaultOption;
		private boolean restrictedToOptions;
		@NotNull
		private FieldDescription[] children = new FieldDescription[0];

		private Builder() {
		}

		@NotNull
		public Builder setDisplayName(@Nullable String displayName) {
			this.displayName = displayName;
			return this;
		}

		@NotNull
		public Builder setToolTip(@Nullable String toolTip) {
			this.toolTip = toolTip;
			return this;
		}

		/**
		 * @param property the property name, read through getProperty/isProperty and written
		 *      through setProperty unless an accessor is set
		 * @param propertyClass the class of the property value
		 */
		@NotNull
		public Builder setProperty(@Nullable String property, @Nullable Class propertyClass) {
			this.property = property;
			this.propertyClass = propertyClass;
			return this;
		}

		@NotNull
		public Builder setDbColumn(@Nullable String dbColumn) {
			this.dbColumn = dbColumn;
			return this;
		}

		@NotNull
		public Builder setEditorValueClass(@Nullable Class editorValueClass) {
			this.editorValueClass = editorValueClass;
			return this;
		}

		@NotNull
		public Builder setDefaultWidth(int defaultWidth) {
			// Boxed on storing; once set, the width can't be put back to null through this setter.
			this.defaultWidth = defaultWidth;
			return this;
		}

		/**
		 * @param editorValueToProperty converts an editor value to a property value
		 * @param propertyToEditorValue converts a property value to an editor value
		 */
		@NotNull
		public Builder setEditorToPropertyTransformers(@Nullable Transformer editorValueToProperty,
				@Nullable Transformer propertyToEditorValue) {
			this.editorValueToProperty = editorValueToProperty;
			this.propertyToEditorValue = propertyToEditorValue;
			return this;
		}

		@NotNull
		public Builder setToCsvString(@Nullable Transformer toCsvString) {
			this.toCsvString = toCsvString;
			return this;
		}

		@NotNull
		public Builder setFromCsvString(@Nullable Transformer fromCsvString) {
			this.fromCsvString = fromCsvString;
			return this;
		}

		/**
		 * @param accessor reads and writes the value, in place of the property's getter and setter
		 */
		@NotNull
		public Builder setAccessor(@Nullable ValueAccessor accessor) {
			this.accessor = accessor;
			return this;
		}

		/**
		 * @param options the values offered for the field
		 * @param defaultOption the option used when none is set
		 * @param restrictedToOptions true if the field takes only one of the options
		 */
		@NotNull
		public Builder setOptions(@Nullable DBString[] options, @Nullable DBString defaultOption, boolean restrictedToOptions) {
			this.options = options;
			this.defaultOption = defaultOption;
			this.restrictedToOptions = restrictedToOptions;
			return this;
		}

		/**
		 * @param children the descriptions of the parts of a compound field
		 */
		@NotNull
		public Builder setChildren(@NotNull FieldDescription... children) {
			this.children = children;
			return this;
		}

		@NotNull
		public FieldDescription build() {
			// The accessor is derived here, from the property set at this moment.
			return new FieldDescription(this);
		}
	}
}
