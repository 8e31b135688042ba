/*
 * Builds and runs a parameterized INSERT for one table whose columns are added in order, the first
 * column serving as the key. Callers add columns, optionally enable duplicate-update mode, call
 * finalizeColumnsAndConnect, set values by column name, then call insert, read the generated key
 * and close. On MySQL, duplicate mode uses one INSERT ... ON DUPLICATE KEY UPDATE statement.
 * Elsewhere a separate UPDATE keyed on the first column is prepared and run when the insert fails
 * with a duplicate or constraint message.
 */
package com.selsavio.db;

import com.selsavio.cordage.data.SimpleSource;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SInsertStatement implements SimpleSource {
	private static final Logger trace = Logger.getLogger("trace");
	/**
	 * Can only be changed while ps is null, because it decides the SQL prepared in
	 * prepareInternalStatements.
	 */
	private boolean duplicateKey = false;
	private final String tableName;
	@Nullable
	private PreparedStatement ps = null;
	@Nullable
	private PreparedStatement psOnDuplicate = null;
	/**
	 * Set by insert so getGeneratedKey knows whether a key can have been generated.
	 */
	private boolean didUsePsOnDuplicate = false;

	@NotNull
	ArrayList<String> columns = new ArrayList<>();

	public SInsertStatement(String tableName) {
		this.tableName = tableName;
	}

	public void addColumn(String col) {
		columns.add(col);
	}

	public void addColumns(@NotNull String... cols) {
		for (int i = 0; i < cols.length; i++) {
			addColumn(cols[i]);
		}
	}

	/**
	 * The returned statement is not stored in ps, so the setters and insert of this class never
	 * act on it.
	 */
	public PreparedStatement prepareStatement(@NotNull Connection connection) throws SQLException {
		if (duplicateKey && !Database.isMysql()) {
			throw new IllegalStateException("prepareStatement with duplicateKey requires MySQL");
		}
		String sql = generateStatementWithOnDuplicate();
		trace.debug("Created statement " + sql);
		return connection.prepareStatement(sql);
	}

	private void prepareInternalStatements(@NotNull Connection connection) throws SQLException {
		// Earlier statements are passed to safeClose before being replaced, so calling this again
		// rebuilds the SQL from the current columns.
		Database.safeClose(ps);
		Database.safeClose(psOnDuplicate);
		if (duplicateKey && Database.isMysql()) {
			ps = connection.prepareStatement(generateStatementWithOnDuplicate(), Statement.RETURN_GENERATED_KEYS);
		} else {
			ps = connection.prepareStatement(generateInsertStatement(), Statement.RETURN_GENERATED_KEYS);
			psOnDuplicate = duplicateKey ? connection.prepareStatement(generateUpdateStatement()) : null;
		}
	}

	/**
	 * For columns id,name on table t this yields "INSERT INTO t(id,name) VALUES(?,?)".
	 */
	private String generateInsertStatement() {
		String sql = "INSERT INTO " + tableName + "(";
		String quest = "VALUES(";
		boolean first = true;
		for (String col : columns) {
			sql += (first ? "" : ",");
			quest += (first ? "" : ",");
			first = false;
			sql += col;
			quest += "?";
		}
		quest += ")";
		sql += ") " + quest;
		return sql;
	}

	@NotNull
	private String generateUpdateStatement() {
		String sql = "UPDATE " + tableName + " SET ";
		ArrayList<String> setters = new ArrayList<>();
		// Starts at 1 because column 0 is the key and goes into the WHERE clause instead.
		for (int i = 1; i < columns.size(); i++) {
			setters.add(columns.get(i) + "=?");
		}

		// For id,name,age this yields "UPDATE t SET name=?, age=? WHERE id=?". An empty column
		// list makes columns.get(0) throw.
		return sql + CoreUtil.join(setters, ", ") + " WHERE " + columns.get(0) + "=?";
	}

	private String generateStatementWithOnDuplicate() {
		String sql = generateInsertStatement();
		if (duplicateKey) {
			sql += " ON DUPLICATE KEY UPDATE ";
			// Step 0 skips the key column, and step 1 adds no comma. For id,name,age the suffix is
			// "name=?,age=?", giving 3 insert and 2 update parameters.
			int step = 0;
			for (String col : columns) {
				if (step > 0) {
					sql += (step > 1 ? "," : "");
					sql += col + "=?";
				}
				step++;
			}
		}
		return sql;
	}

	public void finalizeColumnsAndConnect(@NotNull Connection connection) throws SQLException {
		prepareInternalStatements(connection);
	}

	public void setObject(String column, Object val, Class<?> type) throws IllegalStateException, IllegalArgumentException, SQLException {
		// The index is 1-based.
		int index = getIndex(column);
		dynamicSet(ps, index, val, type);
		if (duplicateKey) {
			if (psOnDuplicate != null) {
				// In the UPDATE, non-key columns shift down by one and the key is last. With three
				// columns, id (1) goes to 3 and name (2) goes to 1.
				if (index == 1) {
					dynamicSet(psOnDuplicate, columns.size(), val, type);
				} else {
					dynamicSet(psOnDuplicate, index - 1, val, type);
				}
			} else {
				// In the combined MySQL statement, a non-key column at index i is also bound at
				// i+n-1 in the update part. With three columns, name (2) also fills 4 and age (3)
				// fills 5.
				if (index != 1) {
					dynamicSet(ps, index + columns.size() - 1, val, type);
				}
			}
		}
	}

	private static void dynamicSet(@NotNull PreparedStatement statement, int index, @Nullable Object val, Class<?> type) throws SQLException {
		// Null values get a SQL type from the declared class. Unknown classes use Types.OTHER.
		if(val == null) {
			if(type == String.class) {
				statement.setNull(index, Types.VARCHAR);
			} else if(type == Integer.class) {
				statement.setNull(index, Types.INTEGER);
			} else if(type == DBType.class) {
				throw new NullPointerException(String.format("DBType instances can't be null (column %d with type %s).", index, type));
			} else if(type == byte[].class) {
				statement.setNull(index, Types.BLOB);
			} else {
				statement.setNull(index, Types.OTHER);
			}
			return;
		}

		if(val instanceof String) {
			statement.setString(index, (String)val);
		} else if(val instanceof Integer) {
			statement.setInt(index, (Integer)val);
		} else if (val instanceof DBType) {
			((DBType)val).fillIn(statement, index);
		} else if (val instanceof byte[]){
			statement.setBytes(index, (byte[])val);
		} else {
			statement.setObject(index, val);
		}
	}

	public void setBlob(String column, byte[] val) throws IllegalStateException, IllegalArgumentException, SQLException {
		setObject(column, val, byte[].class);
	}

	public void setString(String column, String val) throws IllegalStateException, IllegalArgumentException, SQLException {
		setObject(column, val, String.class);
	}

	public void setInt(String column, int val) throws SQLException {
		setObject(column, val, Integer.class);
	}

	public void setDBType(String column, DBType val) throws SQLException {
		setObject(column, val, DBType.class);
	}

	private int getIndex(String column) throws IllegalStateException, IllegalArgumentException {
		if(ps == null) {
			throw new IllegalStateException();
		}
		int index = columns.indexOf(column);
		if(index == -1) {
			throw new IllegalArgumentException("Unknown column '" + column + "'.");
		}
		// Converts the list position to the 1-based JDBC parameter index.
		return index + 1;
	}

	public void setDuplicateUpdate(boolean duplicate) {
		if(ps != null) {
			throw new IllegalStateException();
		}
		duplicateKey = duplicate;
	}

	public void insert() throws SQLException {
		if(ps == null) {
			throw new IllegalStateException();
		}
		try {
			ps.executeUpdate();
			didUsePsOnDuplicate = false;
		} catch(SQLException e) {
			// Try with the onDuplicate thing.
			if((e.getMessage().contains("constraint violation") || e.getMessage().contains("Duplicate entry ")) && (duplicateKey && psOnDuplicate != null)) {
				// This path only runs outside MySQL duplicate mode, where psOnDuplicate exists. It
				// reuses the values setObject already bound to it.
				try {
					psOnDuplicate.executeUpdate();
					didUsePsOnDuplicate = true;
				} catch(SQLException e2) {
					trace.error("Failed SQL statement on dup: " + generateStatementWithOnDuplicate());
					e2.initCause(e);
					throw e2;
				}
			} else {
				trace.error("Failed SQL statement: " + generateStatementWithOnDuplicate());
				throw e;
			}
		}
	}

	public long getGeneratedKey() throws SQLException {
		// The fallback UPDATE generates no key.
		if(didUsePsOnDuplicate) {
			return -1; // TODO: Return the correct inserted ID.
		}
		// Reads the first column of the first generated row, or returns -1 when there is none.
		ResultSet resultSet = ps.getGeneratedKeys();
		try {
			if(resultSet.next()) {
				return resultSet.getLong(1);
			}
			return -1;
		} finally {
			Database.safeClose(resultSet);
		}
	}

	public void close() throws SQLException {
		Database.safeClose(ps, psOnDuplicate);
		// With ps null, the setters and insert throw IllegalStateException until
		// finalizeColumnsAndConnect runs again, and setDuplicateUpdate is allowed again.
		ps = null;
		psOnDuplicate = null;
	}
}
