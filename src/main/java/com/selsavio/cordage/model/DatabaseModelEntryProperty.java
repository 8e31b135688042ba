package com.selsavio.cordage.model;

import com.selsavio.cordage.util.dbtypes.DBMoney;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One persisted property of a model entry: its name, the table column it is stored in and the
 * accessor pair (getName/isName and setName) that reads and writes it on an entry.
 *
 * @param <T> the model entry class the property belongs to.
 */
public class DatabaseModelEntryProperty<T extends DatabaseModelEntry> {
	/**
	 * Property name as used by the accessors, e.g. "boxNumber" for getBoxNumber/setBoxNumber.
	 */
	@NotNull
	public final String name;
	/**
	 * Value type, the return type of the getter.
	 */
	@NotNull
	public final Class type;
	@NotNull
	public final String tableName;
	@NotNull
	public final String databaseColumn;
	/**
	 * Second column that belongs to the value (the currency of a money value), or null.
	 */
	@Nullable
	public final String databaseColumnCompanion;
	/**
	 * Hidden properties (declared with a leading '-') are persisted but not offered to users.
	 */
	public final boolean visible;

	@NotNull
	private final Method getter;
	@NotNull
	private final Method setter;

	public DatabaseModelEntryProperty(@NotNull Class<T> entryClass, @NotNull String tableName, @NotNull String databaseColumn, @NotNull String declaredName) {
		// A declared name like "-Pk" gives the hidden property "Pk", whose accessors are getPk and
		// setPk.
		this.visible = !declaredName.startsWith("-");
		this.name = visible ? declaredName : declaredName.substring(1);
		this.tableName = tableName;
		this.databaseColumn = databaseColumn;
		this.getter = findGetter(entryClass, name);
		// The value type comes from the getter, and the setter must take exactly that type, or
		// construction throws.
		this.type = getter.getReturnType();
		this.setter = findSetter(entryClass, name, type);
		// Money values take two columns, for example "price" and "price_currency".
		this.databaseColumnCompanion = type == DBMoney.class ? databaseColumn + "_currency" : null;
	}

	@NotNull
	private static String capitalized(@NotNull String name) {
		// For example, "boxNumber" becomes "BoxNumber". An empty name throws
		// StringIndexOutOfBoundsException.
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	@NotNull
	private static Method findGetter(@NotNull Class<?> entryClass, @NotNull String name) {
		String cap = capitalized(name);
		// A get accessor wins over an is accessor for the same property.
		Method m = findMethod(entryClass, "get" + cap);
		if (m == null) {
			m = findMethod(entryClass, "is" + cap);
		}
		if (m == null) {
			throw new IllegalArgumentException("No getter for property '" + name + "' in " + entryClass.getName() + ".");
		}
		return m;
	}

	@NotNull
	private static Method findSetter(@NotNull Class<?> entryClass, @NotNull String name, @NotNull Class<?> type) {
		Method m = findMethod(entryClass, "set" + capitalized(name), type);
		if (m == null) {
			throw new IllegalArgumentException("No setter for property '" + name + "' of type " + type.getName() + " in " + entryClass.getName() + ".");
		}
		return m;
	}

	/**
	 * Finds a method of the class or its superclasses, public or not.
	 */
	@Nullable
	private static Method findMethod(@NotNull Class<?> entryClass, @NotNull String methodName, @NotNull Class<?>... parameterTypes) {
		for (Class<?> c = entryClass; c != null; c = c.getSuperclass()) {
			try {
				// getDeclaredMethod finds non-public methods, but only of one class, hence the
				// walk up. The match closest to the entry class wins.
				Method m = c.getDeclaredMethod(methodName, parameterTypes);
				m.setAccessible(true);
				return m;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return null;
	}

	@NotNull
	public Class getType() {
		return type;
	}

	@NotNull
	public String getDatabaseColumn() {
		return databaseColumn;
	}

	public boolean hasCompanion() {
		return databaseColumnCompanion != null;
	}

	/**
	 * The column qualified with its table, e.g. "boxes.trueid".
	 */
	@NotNull
	public String getColumnIdentifier() {
		return tableName + "." + databaseColumn;
	}

	@Nullable
	public String getCompanionColumnIdentifier() {
		return databaseColumnCompanion == null ? null : tableName + "." + databaseColumnCompanion;
	}

	@Nullable
	public Object get(@NotNull T target) {
		try {
			return getter.invoke(target);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to read property '" + name + "'.", e);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	public void set(@NotNull T target, @Nullable Object value) {
		try {
			setter.invoke(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to write property '" + name + "'.", e);
		} catch (InvocationTargetException e) {
			throw rethrow(e);
		}
	}

	@NotNull
	private RuntimeException rethrow(@NotNull InvocationTargetException e) {
		Throwable cause = e.getCause();
		// Unchecked exceptions from an accessor reach the caller unwrapped, errors are thrown at
		// once, and checked exceptions are wrapped.
		if (cause instanceof RuntimeException) {
			return (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		return new IllegalStateException("Accessing property '" + name + "' failed.", cause);
	}

	@Override
	public String toString() {
		return name + " (" + getColumnIdentifier() + ")";
	}
}
