package com.selsavio.cordage.tablestorage;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A column of a table source: its header name and, for database tables, its SQL type name.
 */
public class TableColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The header of the column. */
	@Nullable
	public String name;

	/** The SQL type name of the column, null when the source has no types (a CSV file). */
	@Nullable
	public String type;

	public TableColumn(@Nullable String name) {
		this(name, null);
	}

	public TableColumn(@Nullable String name, @Nullable String type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		// hashCode uses only the name. This agrees with equals, because equal columns always have
		// equal names.
		if (!(o instanceof TableColumn)) return false;
		TableColumn c = (TableColumn) o;
		return (name == null ? c.name == null : name.equals(c.name))
				&& (type == null ? c.type == null : type.equals(c.type));
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	/** @return the name of the column */
	@Override
	public String toString() {
		// This returns null for a column without a name.
		return name;
	}
}
