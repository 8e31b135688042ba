package com.selsavio.cordage.odbc;

import com.selsavio.cordage.tablestorage.TableColumn;
import com.selsavio.cordage.tablestorage.UndefinedColumnException;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What ODBC sources share: the queries that read the chosen table, limited by an optional
 * condition, and finding a column by name.
 */
public abstract class BaseOdbcSource implements OdbcSource
{
	/**
	 * The table the source reads.
	 */
	@Nullable
	public abstract String getTableName();

	/**
	 * The SQL condition the rows read must meet; empty for all rows.
	 */
	@NotNull
	public abstract String getWhere();

	/**
	 * The identifier quoted as the source's SQL needs.
	 *
	 * @throws OdbcSource.QuoteException if it can't be quoted
	 */
	public abstract String getQuotedIdentifier(String identifier);

	/**
	 * The query reading the rows of the table.
	 */
	@NotNull
	protected String getRowsSqlQuery()
	{
		// Both queries share the table and the WHERE clause, so the count matches the rows read as
		// long as neither changes in between.
		return "SELECT * FROM " + getQuotedIdentifier(getTableName()) + getWhereClause();
	}

	/**
	 * The query counting the rows of the table.
	 */
	@NotNull
	protected String getNumberOfRowsSqlQuery()
	{
		return "SELECT COUNT(*) FROM " + getQuotedIdentifier(getTableName()) + getWhereClause();
	}

	/**
	 * The WHERE clause with its leading space, or "" when the condition is empty or blank, which
	 * reads every row.
	 */
	@NotNull
	private String getWhereClause()
	{
		// Trimmed, so a condition of only spaces counts as none and adds no bare WHERE.
		String where = getWhere().trim();
		return where.isEmpty() ? "" : " WHERE " + where;
	}

	/**
	 * The index of the column with the given name, compared without regard to case.
	 */
	protected int indexOfColumnWithName(@NotNull String columnName) throws UndefinedColumnException
	{
		List<TableColumn> columns = getColumns();
		for (int i = 0; i < columns.size(); i++) {
			// When names differ only in case, the first such column wins.
			if (columnName.equalsIgnoreCase(columns.get(i).name))
				return i;
		}
		// Also thrown when the source has no columns at all.
		throw new UndefinedColumnException("No column named " + columnName + ".");
	}
}
