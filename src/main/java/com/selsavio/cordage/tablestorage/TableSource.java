package com.selsavio.cordage.tablestorage;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A table of text values with named columns, read row by row: a CSV file or a database table.
 */
public interface TableSource {

	/**
	 * Thrown when a source can't be opened.
	 */
	class OpenException extends Exception {
		/**
		 * Callers see this as TableSource.OpenException.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Only a message is kept, so the reason for the failure must be in its text.
		 */
		public OpenException(String message) {
			super(message);
		}
	}

	/**
	 * @return the columns of the table, in order
	 */
	@NotNull
	List<TableColumn> getColumns();

	/**
	 * @return the number of rows of the table
	 */
	int getNumberOfRows();

	/**
	 * @param row the row, from 0
	 * @param columnName the name of the column
	 * @return the value of the column in the row
	 * @throws UndefinedColumnException if the table has no such column
	 * @throws NoSuchRowException if the table has no such row
	 */
	@Nullable
	String getValue(int row, @NotNull String columnName) throws UndefinedColumnException, NoSuchRowException;

	/**
	 * Releases what the source holds.
	 */
	void close();
}
