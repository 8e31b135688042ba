package com.selsavio.cordage.odbc;

import com.selsavio.cordage.tablestorage.TableColumn;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The tables of an ODBC data source and their columns.
 */
public interface OdbcSourceMeta
{
	/**
	 * The columns of the named table, in the order the source gives them.
	 */
	@NotNull
	List<TableColumn> getHeaders(@NotNull String tableName) throws OdbcSourceException, OdbcDriverException;

	/**
	 * The names of the tables the source offers.
	 */
	@NotNull
	List<String> getTables() throws OdbcSourceException, OdbcDriverException;
}
