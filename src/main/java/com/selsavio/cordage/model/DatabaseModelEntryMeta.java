/*
 * Builds a table's property descriptors from parallel arrays of columns and property names. It
 * exposes them as an array in declaration order, as a by-name lookup, and as read-only lists of
 * all and of visible properties. Each descriptor resolves its getter and setter when it is made,
 * so a name with no accessors fails here with IllegalArgumentException.
 */
package com.selsavio.cordage.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Static description of a model entry class: its table and the properties stored in its columns.
 * Columns and property names are given as parallel arrays; the first one is the primary key.
 *
 * @param <T> the model entry class.
 */
public class DatabaseModelEntryMeta<T extends DatabaseModelEntry> {
	@NotNull
	public final String tableName;
	@NotNull
	public final Class<T> entryClass;
	@NotNull
	public final DatabaseModelEntryProperty<T>[] _properties;
	@NotNull
	public final Map<String, DatabaseModelEntryProperty<T>> _propertyByName;
	@NotNull
	public final List<DatabaseModelEntryProperty> _persistedProperties;
	@NotNull
	public final List<DatabaseModelEntryProperty> _visibleProperties;

	@SuppressWarnings("unchecked")
	public DatabaseModelEntryMeta(@NotNull String tableName, @NotNull String[] columns, @NotNull String[] propertyNames, @NotNull Class<T> entryClass) {
		// Columns and names are matched index by index, so arrays of different lengths are
		// rejected before any property is built.
		if (columns.length != propertyNames.length) {
			throw new IllegalArgumentException("Columns and property names of " + tableName + " differ in length.");
		}
		this.tableName = tableName;
		this.entryClass = entryClass;
		this._properties = new DatabaseModelEntryProperty[columns.length];
		Map<String, DatabaseModelEntryProperty<T>> byName = new HashMap<>();
		List<DatabaseModelEntryProperty> visible = new ArrayList<>();
		for (int i = 0; i < columns.length; i++) {
			DatabaseModelEntryProperty<T> property = new DatabaseModelEntryProperty<T>(entryClass, tableName, columns[i], propertyNames[i]);
			_properties[i] = property;
			// The key is the name after a leading '-' is stripped, so "-note" is found as "note".
			// With a duplicate name the map keeps the later property, while the array and lists
			// keep both.
			byName.put(property.name, property);
			// Hidden properties are left out of this list but still appear in the persisted list
			// below.
			if (property.visible) {
				visible.add(property);
			}
		}
		List<DatabaseModelEntryProperty> persisted = new ArrayList<>();
		Collections.addAll(persisted, _properties);
		this._propertyByName = Collections.unmodifiableMap(byName);
		this._persistedProperties = Collections.unmodifiableList(persisted);
		this._visibleProperties = Collections.unmodifiableList(visible);
	}
}
