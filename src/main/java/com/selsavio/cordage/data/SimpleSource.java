package com.selsavio.cordage.data;

import com.selsavio.cordage.util.dbtypes.DBType;

import java.sql.SQLException;

/**
 * A row being written, whose values are set column by column by name.
 */
public interface SimpleSource {

	/**
	 * @param column the column name
	 * @param val the value, null for SQL NULL
	 * @param type the class of the value, which gives the SQL type of a null value
	 */
	void setObject(String column, Object val, Class<?> type) throws IllegalStateException, IllegalArgumentException, SQLException;

	void setBlob(String column, byte[] val) throws IllegalStateException, IllegalArgumentException, SQLException;

	void setString(String column, String val) throws IllegalStateException, IllegalArgumentException, SQLException;

	/**
	 * setInt and setDBType declare only SQLException. IllegalStateException and
	 * IllegalArgumentException are unchecked, so implementations may still throw them.
	 */
	void setInt(String column, int val) throws SQLException;

	void setDBType(String column, DBType val) throws SQLException;
}
