package com.selsavio.data;

/**
 * How a table cell is edited: typed into a text field or picked from a drop-down list.
 */
public enum TableCellEditorType {
	TEXT,
	DROPDOWN
}
