package com.selsavio.db;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the first column of the first row as a Long; null when there is no row or the value is
 * SQL NULL.
 */
public class LongScalarHandler implements ResultSetHandler<Long> {

	@Nullable
	@Override
	public Long handle(ResultSet rs) throws SQLException {
		// Only the first row is read and any further rows are left unread.
		if (!rs.next()) {
			return null;
		}
		long value = rs.getLong(1);
		// getLong returns 0 for SQL NULL, so wasNull has to be checked right after it to tell a
		// stored 0 from a missing value.
		return rs.wasNull() ? null : value;
	}
}
