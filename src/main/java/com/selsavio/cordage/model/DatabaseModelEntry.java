package com.selsavio.cordage.model;

import com.google.common.base.Objects;
import com.selsavio.cordage.util.dbtypes.DBLong;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the objects stored as rows of a database table. Keeps the primary key and tracks
 * changes: an entry is dirty once one of its own properties changed (dirty specific) or once the
 * set of entries belonging to it changed (dirty relationship), until it is saved or reloaded.
 *
 * @param <T> the entry class itself.
 */
public abstract class DatabaseModelEntry<T extends DatabaseModelEntry<T>> implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotNull
	private DBLong pk = DBLong.of();

	private boolean dirty = false;

	private boolean dirtyRelationship = false;

	@NotNull
	public abstract DatabaseModelEntryMeta<T> getMeta();

	@NotNull
	public DBLong getPk() {
		return pk;
	}

	public void setPk(@NotNull DBLong pk) {
		this.pk = pk;
	}

	/**
	 * An entry without a primary key has not been stored yet.
	 */
	public boolean isNew() {
		return !pk.isSet();
	}

	/**
	 * True when the entry itself or anything belonging to it changed since it was loaded or saved.
	 */
	public boolean isDirty() {
		return isDirtySpecific() || hasDirtyRelationship();
	}

	/**
	 * True when the entry's own row has to be written.
	 */
	public boolean isDirtySpecific() {
		return dirty;
	}

	/**
	 * True when entries belonging to this one were added or removed, so stale rows must be pruned.
	 */
	public boolean hasDirtyRelationship() {
		return dirtyRelationship;
	}

	/**
	 * Clearing dirty also clears the relationship flag. Setting it leaves that flag as it is.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		if (!dirty) {
			this.dirtyRelationship = false;
		}
	}

	/**
	 * True when any of the entries changed.
	 */
	protected static boolean anyDirty(@NotNull Iterable<? extends DatabaseModelEntry<?>> entries) {
		for (DatabaseModelEntry<?> entry : entries) {
			if (entry.isDirty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the entry and everything belonging to it; entries owning others override this.
	 */
	public void setDirtyRecursive(boolean dirty) {
		setDirty(dirty);
	}

	/**
	 * Records that entries belonging to this one were added or removed.
	 */
	protected void setDirtyRelationship() {
		// Also marks the entry itself dirty, so isDirtySpecific is true whenever a relationship
		// changed.
		this.dirty = true;
		this.dirtyRelationship = true;
	}

	/**
	 * Called by setters before a property changes its value; marks the entry dirty.
	 */
	protected void willSet(@NotNull String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
		// Setting an equal value, such as the same name again, leaves the entry clean. Two nulls
		// count as equal.
		if (!Objects.equal(oldValue, newValue)) {
			dirty = true;
		}
	}

	/**
	 * Sets the field named like the property to the value when it differs from the current one.
	 */
	protected void setIfNeeded(@NotNull String propertyName, @Nullable Object value) {
		Field field = findField(propertyName);
		try {
			// Reads the field directly, bypassing the getter. An equal value returns early, so the
			// field is not written at all.
			Object current = field.get(this);
			if (Objects.equal(current, value)) {
				return;
			}
			willSet(propertyName, current, value);
			field.set(this, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to set property '" + propertyName + "'.", e);
		}
	}

	@NotNull
	private Field findField(@NotNull String name) {
		// Walks up from the runtime class, so fields declared in a superclass, such as pk, are
		// found too.
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				// Needed to read and write private fields.
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("No field for property '" + name + "' in " + getClass().getName() + ".");
	}

	/**
	 * Sets a property of this entry through its setter.
	 */
	@SuppressWarnings("unchecked")
	public void set(@NotNull DatabaseModelEntryProperty property, @Nullable Object value) {
		property.set(this, value);
	}
}
