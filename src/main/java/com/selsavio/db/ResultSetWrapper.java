/*
 * Passes each ResultSet call to the driver's result set, except getStatement, which returns the
 * StatementWrapper given at construction. Code that goes from a result set back to its statement
 * therefore reaches the wrapper and not the driver's object. The wrapper keeps no state of its
 * own: cursor position, current row, pending updates, warnings and the closed flag all live in the
 * target. Calls on the wrapper and direct calls on the target share one cursor. Closing it closes
 * only the target and reports nothing to the statement wrapper.
 */
package com.selsavio.db;

import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Delegates every call to the wrapped result set; getStatement answers the statement wrapper
 * that produced it rather than the driver's statement.
 */
public class ResultSetWrapper implements ResultSet {

	/**
	 * The object getStatement returns; no other method uses it.
	 */
	private final StatementWrapper statement;
	/**
	 * The driver's result set; it receives every call except getStatement.
	 */
	private final ResultSet target;

	/**
	 * Both arguments are checked at once, so a null fails here with NullPointerException instead
	 * of on the first delegated call.
	 */
	public ResultSetWrapper(@NotNull StatementWrapper statement, @NotNull ResultSet target) {
		this.statement = Preconditions.checkNotNull(statement);
		this.target = Preconditions.checkNotNull(target);
	}

	@Override
	public Statement getStatement() throws SQLException {
		// Returning the wrapper rather than target.getStatement() means that closing or inspecting
		// the statement through this result set goes through StatementWrapper.
		return statement;
	}

	@Override
	public boolean absolute(int row) throws SQLException {
		// Per JDBC, a positive row counts from the start (1 is the first row) and a negative one
		// from the end (-1 is the last); 0 moves before the first row. It needs a scrollable
		// result set, which the no-argument createStatement does not produce.
		return target.absolute(row);
	}

	@Override
	public void afterLast() throws SQLException {
		// Leaves no current row, so getters throw until the cursor moves back; like the other
		// scrolling calls, it fails on a forward-only result set.
		target.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException {
		// Puts the cursor back where it starts after the query, so the next call to next gives the
		// first row again.
		target.beforeFirst();
	}

	@Override
	public void cancelRowUpdates() throws SQLException {
		// Drops the updateXxx changes made to the current row since the last updateRow; after
		// updateRow has run there is nothing left to undo.
		target.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException {
		// Clears only the target's warning chain; after this, getWarnings returns null until a new
		// warning arrives.
		target.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// Closes only the driver's result set; the statement wrapper is not told and stays open.
		target.close();
	}

	@Override
	public void deleteRow() throws SQLException {
		// Removes the current row from both the result set and the underlying table; it fails
		// while the cursor is on the insert row.
		target.deleteRow();
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException {
		// Per JDBC, labels match without regard to case, and when two columns share a label the
		// first one wins. The index returned is 1-based, like every column index below.
		return target.findColumn(columnLabel);
	}

	@Override
	public boolean first() throws SQLException {
		// Returns false when the result set has no rows.
		return target.first();
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		// Null for SQL NULL; per JDBC the Array stays valid at least for the transaction in which
		// it was read.
		return target.getArray(columnIndex);
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		return target.getArray(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		// The stream has to be read fully before any other column of the row is read, since the
		// next getter call closes it; SQL NULL gives null.
		return target.getAsciiStream(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return target.getAsciiStream(columnIndex);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		// Deprecated in ResultSet itself. The scale argument fixes the digits after the point,
		// whereas the undeprecated overloads keep the column's own scale.
		return target.getBigDecimal(columnIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// Null for SQL NULL, unlike the primitive getters, which return 0.
		return target.getBigDecimal(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return target.getBigDecimal(columnLabel);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return target.getBigDecimal(columnLabel, scale);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		// Raw bytes, under the same read-before-the-next-column rule as getAsciiStream.
		return target.getBinaryStream(columnLabel);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return target.getBinaryStream(columnIndex);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		// A handle onto the stored value, valid at least for the transaction that read it.
		return target.getBlob(columnLabel);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		return target.getBlob(columnIndex);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		// SQL NULL reads as false; call wasNull right after to tell the two apart.
		return target.getBoolean(columnLabel);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return target.getBoolean(columnIndex);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return target.getByte(columnLabel);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		// SQL NULL reads as 0; wasNull separates it from a stored zero.
		return target.getByte(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		// Null for SQL NULL, so no wasNull check is needed.
		return target.getBytes(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return target.getBytes(columnIndex);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		// Gives characters rather than bytes, so the caller chooses no encoding; the same
		// single-read rule as the other streams applies.
		return target.getCharacterStream(columnIndex);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return target.getCharacterStream(columnLabel);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		// A handle like getBlob, for character data.
		return target.getClob(columnIndex);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return target.getClob(columnLabel);
	}

	@Override
	public int getConcurrency() throws SQLException {
		// CONCUR_READ_ONLY unless the statement asked for CONCUR_UPDATABLE and the driver granted
		// it; the update methods below need the latter.
		return target.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		// Per JDBC, a driver without named cursors throws SQLFeatureNotSupportedException here.
		return target.getCursorName();
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return target.getDate(columnIndex);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return target.getDate(columnLabel);
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		// The calendar supplies the time zone used to build the date when the database stores
		// none; the overloads without a calendar use the JVM's default zone.
		return target.getDate(columnLabel, cal);
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return target.getDate(columnIndex, cal);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		// SQL NULL reads as 0.0.
		return target.getDouble(columnIndex);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return target.getDouble(columnLabel);
	}

	@Override
	public int getFetchDirection() throws SQLException {
		// Only a hint to the driver, as is setFetchDirection further down.
		return target.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException {
		// 0 means the driver picks its own batch size for fetching rows.
		return target.getFetchSize();
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return target.getFloat(columnLabel);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return target.getFloat(columnIndex);
	}

	@Override
	public int getHoldability() throws SQLException {
		// HOLD_CURSORS_OVER_COMMIT keeps the result set open across a commit on the connection;
		// CLOSE_CURSORS_AT_COMMIT closes it.
		return target.getHoldability();
	}

	@Override
	public int getInt(int columnIndex) throws SQLException {
		// SQL NULL gives 0, so code that must tell NULL from zero calls wasNull right after.
		return target.getInt(columnIndex);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return target.getInt(columnLabel);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		// SQL NULL gives 0. LongScalarHandler pairs this getter with wasNull to return null
		// instead.
		return target.getLong(columnLabel);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return target.getLong(columnIndex);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Column count, labels and SQL types come from the driver; getColumnCount gives the
		// highest valid 1-based index.
		return target.getMetaData();
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		// For NCHAR, NVARCHAR and LONGNVARCHAR columns, under the same single-read rule as the
		// other streams.
		return target.getNCharacterStream(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return target.getNCharacterStream(columnLabel);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return target.getNClob(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return target.getNClob(columnLabel);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		// The national-character counterpart of getString.
		return target.getNString(columnLabel);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return target.getNString(columnIndex);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException {
		// Null for SQL NULL; otherwise the Java type the driver maps the column's SQL type to.
		return target.getObject(columnIndex);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		// The map names classes for user-defined SQL types; types not in it use the default
		// mapping.
		return target.getObject(columnLabel, map);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return target.getObject(columnLabel);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		// Converts to the requested class, or throws SQLException when the driver cannot.
		return target.getObject(columnLabel, type);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return target.getObject(columnIndex, map);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return target.getObject(columnIndex, type);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		// A reference to an SQL structured value; drivers without REF support throw
		// SQLFeatureNotSupportedException.
		return target.getRef(columnLabel);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		return target.getRef(columnIndex);
	}

	@Override
	public int getRow() throws SQLException {
		// The 1-based number of the current row; 0 when there is none, such as before the first
		// row or after the last.
		return target.getRow();
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		// A driver-specific row address; how long it stays valid is reported by
		// DatabaseMetaData.getRowIdLifetime.
		return target.getRowId(columnLabel);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return target.getRowId(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		// Valid for the transaction that read it, like Blob and Clob.
		return target.getSQLXML(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return target.getSQLXML(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		// SQL NULL gives 0.
		return target.getShort(columnLabel);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return target.getShort(columnIndex);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		// Null for SQL NULL; columns of most types can be read as text this way.
		return target.getString(columnLabel);
	}

	@Override
	public String getString(int columnIndex) throws SQLException {
		return target.getString(columnIndex);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		// The calendar sets the zone, as in getDate.
		return target.getTime(columnLabel, cal);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return target.getTime(columnIndex, cal);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return target.getTime(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return target.getTime(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		// Without a calendar, the JVM's default time zone is used to build the value.
		return target.getTimestamp(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return target.getTimestamp(columnLabel, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return target.getTimestamp(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return target.getTimestamp(columnIndex, cal);
	}

	@Override
	public int getType() throws SQLException {
		// TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE; only the two scroll
		// types allow absolute, relative, previous, first and last.
		return target.getType();
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		// Throws SQLException when the stored text is not a well-formed URL.
		return target.getURL(columnIndex);
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return target.getURL(columnLabel);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		// Deprecated in ResultSet; getCharacterStream replaces it.
		return target.getUnicodeStream(columnIndex);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return target.getUnicodeStream(columnLabel);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// Warnings from reads on this result set are chained behind the first one, and per JDBC
		// the chain is cleared each time a new row is read.
		return target.getWarnings();
	}

	@Override
	public void insertRow() throws SQLException {
		// Valid only while the cursor is on the insert row after moveToInsertRow; columns that
		// need a value and have no default must be set first.
		target.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		// Also false for a result set with no rows, where the cursor is neither before the first
		// row nor after the last.
		return target.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		// Also false for a result set with no rows.
		return target.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return target.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException {
		return target.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException {
		// The driver may have to fetch one row ahead to answer this, which can cost a round trip.
		return target.isLast();
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Answers for the target; the wrapper's own class is not considered.
		return target.isWrapperFor(iface);
	}

	@Override
	public boolean last() throws SQLException {
		// Returns false for a result set with no rows.
		return target.last();
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		// Leaves the insert row and goes back to the row the cursor was on before moveToInsertRow;
		// it has no effect anywhere else.
		target.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		// Remembers the current position; from here on, updateXxx calls fill the insert row
		// instead of the current row.
		target.moveToInsertRow();
	}

	@Override
	public boolean next() throws SQLException {
		// The first call moves onto the first row, so getters before it throw; it returns false
		// once the rows are used up.
		return target.next();
	}

	@Override
	public boolean previous() throws SQLException {
		// Needs a scrollable result set, like absolute.
		return target.previous();
	}

	@Override
	public void refreshRow() throws SQLException {
		// Reloads the current row from the database, discarding updateXxx changes that updateRow
		// has not yet written.
		target.refreshRow();
	}

	@Override
	public boolean relative(int rows) throws SQLException {
		// Moves by the given count from the current row; 0 stays put, and a move past either end
		// leaves the cursor before the first row or after the last.
		return target.relative(rows);
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		// Without delete detection in the driver (DatabaseMetaData.deletesAreDetected) this
		// returns false.
		return target.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		// Depends on insert detection in the driver, reported by
		// DatabaseMetaData.insertsAreDetected.
		return target.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		// Depends on update detection in the driver, reported by
		// DatabaseMetaData.updatesAreDetected.
		return target.rowUpdated();
	}

	@Override
	public void setFetchDirection(int direction) throws SQLException {
		// A hint only; a forward-only result set accepts nothing but FETCH_FORWARD and throws
		// otherwise.
		target.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		// A hint; 0 lets the driver choose, and a negative value throws.
		target.setFetchSize(rows);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// The search starts at the target, so it cannot return this wrapper.
		return target.unwrap(iface);
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		// Each updateXxx call changes only the current row or the insert row in memory; nothing
		// reaches the database until updateRow or insertRow.
		target.updateArray(columnIndex, x);
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		target.updateArray(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		// The length tells the driver how many bytes to take from the stream.
		target.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		target.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		target.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		// Without a length the driver reads the stream to its end; some drivers handle the
		// length-taking overloads more efficiently.
		target.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		target.updateAsciiStream(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		target.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		// Like every updater, this needs CONCUR_UPDATABLE, as getConcurrency reports.
		target.updateBigDecimal(columnLabel, x);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		target.updateBigDecimal(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		// The int and long length overloads differ only in the width of the length.
		target.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		target.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		target.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		target.updateBinaryStream(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		target.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		target.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		// Builds the BLOB from the stream, taking up to length bytes.
		target.updateBlob(columnLabel, inputStream, length);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		target.updateBlob(columnLabel, inputStream);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		target.updateBlob(columnIndex, inputStream);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		target.updateBlob(columnIndex, inputStream, length);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		// Takes an existing Blob, such as one from getBlob or Connection.createBlob.
		target.updateBlob(columnLabel, x);
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		target.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		// Primitive updaters cannot write SQL NULL; updateNull does that.
		target.updateBoolean(columnIndex, x);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		target.updateBoolean(columnLabel, x);
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		target.updateByte(columnIndex, x);
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		target.updateByte(columnLabel, x);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		target.updateBytes(columnIndex, x);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		target.updateBytes(columnLabel, x);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		// Here the length counts characters, not bytes.
		target.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		target.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		target.updateCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		target.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		target.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		target.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		// Like updateBlob, for character data.
		target.updateClob(columnLabel, x);
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		target.updateClob(columnIndex, x);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		target.updateClob(columnIndex, reader, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		target.updateClob(columnIndex, reader);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		target.updateClob(columnLabel, reader);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		target.updateClob(columnLabel, reader, length);
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		target.updateDate(columnLabel, x);
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		target.updateDate(columnIndex, x);
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		target.updateDouble(columnIndex, x);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		target.updateDouble(columnLabel, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		target.updateFloat(columnIndex, x);
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		target.updateFloat(columnLabel, x);
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		target.updateInt(columnIndex, x);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		target.updateInt(columnLabel, x);
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		target.updateLong(columnLabel, x);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		target.updateLong(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		// For national-character columns, under the same in-memory rule as the other updaters.
		target.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		target.updateNCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		target.updateNCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		target.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		target.updateNClob(columnLabel, reader);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		target.updateNClob(columnIndex, reader);
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		target.updateNClob(columnIndex, nClob);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		target.updateNClob(columnLabel, reader, length);
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		target.updateNClob(columnLabel, nClob);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		target.updateNClob(columnIndex, reader, length);
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException {
		target.updateNString(columnLabel, nString);
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException {
		target.updateNString(columnIndex, nString);
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		// Needed to store SQL NULL through the primitive-typed updaters.
		target.updateNull(columnIndex);
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		target.updateNull(columnLabel);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		// For DECIMAL and NUMERIC values the number is the digits after the point; for InputStream
		// and Reader values it is the data length. Other types ignore it.
		target.updateObject(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		target.updateObject(columnIndex, x);
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		target.updateObject(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		target.updateObject(columnLabel, x);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		target.updateRef(columnIndex, x);
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		target.updateRef(columnLabel, x);
	}

	@Override
	public void updateRow() throws SQLException {
		// Writes the current row's changes to the database; it throws while the cursor is on the
		// insert row.
		target.updateRow();
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		target.updateRowId(columnIndex, x);
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		target.updateRowId(columnLabel, x);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		// Takes an SQLXML filled before the call, such as one from Connection.createSQLXML.
		target.updateSQLXML(columnLabel, xmlObject);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		target.updateSQLXML(columnIndex, xmlObject);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		target.updateShort(columnIndex, x);
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		target.updateShort(columnLabel, x);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		target.updateString(columnLabel, x);
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		target.updateString(columnIndex, x);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		target.updateTime(columnIndex, x);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		target.updateTime(columnLabel, x);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		target.updateTimestamp(columnLabel, x);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		target.updateTimestamp(columnIndex, x);
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Reports whether the value read by the last getter on the target was SQL NULL; the next
		// getter replaces the answer, so it has to be called right after.
		return target.wasNull();
	}

}
