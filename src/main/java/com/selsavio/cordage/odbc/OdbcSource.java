package com.selsavio.cordage.odbc;

import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.TableSource;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * A table of an ODBC data source: read as a TableSource, or written to by an order export.
 */
public interface OdbcSource extends TableSource
{
	/**
	 * Thrown when an identifier can't be quoted for the source's SQL.
	 */
	class QuoteException extends RuntimeException
	{
		/**
		 * Unchecked and without a message, so the query builders can pass it on without declaring
		 * it.
		 */
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Connects to the source.
	 */
	void open() throws TableSource.OpenException;

	/**
	 * Information about the tables of the source.
	 */
	@NotNull
	OdbcSourceMeta getMeta();

	/**
	 * Inserts one row per order into the source's table, as the map says.
	 *
	 * @return the number of rows inserted
	 */
	int writerOrders(@NotNull long[] orders, @NotNull ExportOrderMap map) throws SQLException, OdbcSourceException, OdbcDriverException;
}
