package com.selsavio.cordage.util;

import java.io.Serializable;

/**
 * How a table is sorted by one column: the column's index and the direction (SWT.UP or SWT.DOWN).
 */
public class SortState implements Serializable {
	private static final long serialVersionUID = 1L;

	public int columnindex;
	public int direction;

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SortState)) {
			return false;
		}
		SortState other = (SortState) obj;
		return columnindex == other.columnindex && direction == other.direction;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal states hash alike. For example, column 2
		// with direction 1 hashes to 2 * 31 + 1 = 63.
		return columnindex * 31 + direction;
	}

	@Override
	public String toString() {
		return "column " + columnindex + " direction " + direction;
	}
}
