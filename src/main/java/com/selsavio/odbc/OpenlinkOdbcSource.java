/*
 * Reads rows from one database table or view over a JDBC connection built from ODBC credentials,
 * and inserts exported orders into it. open() loads the driver, connects, checks that the table
 * exists and caches its column list. The first getValue or getNumberOfRows call then runs a
 * row-count query and a read-only select, and getValue copies rows from that result set into an
 * in-memory buffer only as far as the requested index. The connection, statement, result set,
 * buffer and flags are shared instance state, so open() must come first, and after close() a new
 * open() is needed before reading again. writerOrders builds an INSERT from an export map and
 * binds each order's values by the column types the database reports.
 */
package com.selsavio.odbc;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.CoreOrderBuffer;
import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.odbc.BaseOdbcSource;
import com.selsavio.cordage.odbc.OdbcDriverException;
import com.selsavio.cordage.odbc.OdbcSource;
import com.selsavio.cordage.odbc.OdbcSourceAuth;
import com.selsavio.cordage.odbc.OdbcSourceException;
import com.selsavio.cordage.odbc.OdbcSourceMeta;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.tablestorage.CustomMapOrderExporter;
import com.selsavio.cordage.tablestorage.ExportOrderMap;
import com.selsavio.cordage.tablestorage.NoSuchRowException;
import com.selsavio.cordage.tablestorage.TableColumn;
import com.selsavio.cordage.tablestorage.TableSource;
import com.selsavio.cordage.tablestorage.UndefinedColumnException;
import com.selsavio.cordage.util.Debug;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.db.Database;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ODBC access via JDBC with a OpenLink driver.
 */
public class OpenlinkOdbcSource
    extends BaseOdbcSource
{
    /**
     * Credentials that build the connection string in open() and in the metadata helper returned
     * by getMeta().
     */
    @NotNull
    private final OdbcSourceAuth auth;
    /**
     * May be null until setTableName is called; open() rejects a null name and checks it against
     * the database's tables and views, and writerOrders and getColumnTypes use it directly.
     */
    @Nullable
    private String               tableName;
    private static Logger        log           = Logger.getLogger(OpenlinkOdbcSource.class);
    /**
     * Separate logger named "trace" that records the select text and, when debug is enabled, every
     * value read.
     */
    private static Logger        trace         = Logger.getLogger("trace");
    /**
     * Replaced by open() with the table's columns in metadata order, with repeated names dropped;
     * bufferTo reads one value per entry, and getValue's column index points into this list.
     */
    @NotNull
    List<TableColumn> columns = new ArrayList<>();
    /**
     * Rows already read from the cursor, one String array per row in column order; getValue
     * indexes it directly, so each row is read from the result set once and kept until close().
     */
    ArrayList<String[]> rows = new ArrayList<>();
    /**
     * Set by open() and set to null by close(); beginRequest, the quoting methods and writerOrders
     * all run on it.
     */
    @Nullable
    private Connection           odbcConnection;
    @NotNull
    private String               where         = "";
    /**
     * Created together with resultSet by beginRequest and released by close().
     */
    private Statement            statement;
    private ResultSet            resultSet;
    /**
     * Stays -1 until the first read or count runs the count query, and close() resets it to -1, so
     * -1 means the count has not been fetched.
     */
    private int                  numberOfRows  = (-1);
    /**
     * Set only after beginRequest succeeds, so getValue and getNumberOfRows start the request on
     * first use and retry it on a later call if it failed.
     */
    private boolean              hasStarted    = false;
    /**
     * True when the select returned no rows; getValue then returns null for any row without
     * touching the cursor.
     */
    private boolean              emptyResultSet = false;

    /**
     * Only stores its arguments; no connection is made until open(), and a null table is accepted
     * here.
     */
    public OpenlinkOdbcSource(@NotNull OdbcSourceAuth auth, @Nullable String tableName)
    {
        this.auth = auth;
        this.tableName = tableName;
    }

    @Override
    public void open()
        throws TableSource.OpenException
    {
        // The driver class must be loaded before DriverManager can resolve the connection string.
        if (!loadOpenLinkOdbcDriver()) {
            throw new TableSource.OpenException("Unable to load ODBC driver.");
        }

        // A map that names no table, as the built-in T-Hub map, is reported like a source that
        // can't be opened.
        if (tableName == null) {
            throw new TableSource.OpenException("Table is not set!");
        }

        try {
            odbcConnection = DriverManager.getConnection(new OpenlinkOdbcSourceMeta(auth).getConnectionString());
            DatabaseMetaData meta = odbcConnection.getMetaData();
            // Scans every table and view the connection reports, in any catalog or schema, and
            // compares names with case-sensitive equals; the loop reads to the end even after a
            // match.
            ResultSet res = meta.getTables(null, null, null, new String[] {"TABLE", "VIEW"});
            boolean found = false;

            while (res.next()) {
                if (res.getString("TABLE_NAME").equals(tableName)) found = true;
            }

            if(!found)
            {
                throw new TableSource.OpenException("Table name " + tableName + " not found. Check your database.");
            }

            // The column list is replaced only after the table is confirmed, so a failed open
            // leaves the previous list in place.
            columns = listColumns(odbcConnection, tableName);
        } catch (SQLException e) {
            log.error(e, e);
            TableSource.OpenException e2 = new TableSource.OpenException("Unable to connect to ODBC source.");

            // The driver's message text is searched to give a DSN-specific error; any other SQL
            // failure gets the generic message, and both keep the SQLException as cause.
            if (e.getMessage().contains("Data source name not found")) {
                e2 = new TableSource.OpenException("Unable to find ODBC source named " + auth.dsn + ".");
            }

            e2.initCause(e);
            throw e2;
        }
    }

    /**
     * Returns the table's columns in the order metadata reports them, keeping only the first
     * appearance of each COLUMN_NAME; for rows id, name, id the result is id and name. A closed
     * connection throws IllegalStateException. The metadata result set is closed in all cases, but
     * the connection stays open for the caller.
     */
    @NotNull
    protected static ArrayList<TableColumn> listColumns(@NotNull Connection connection, @NotNull String table)
        throws SQLException
    {
        if (connection.isClosed()) throw new IllegalStateException("Unable to access closed connection.");

        ArrayList<TableColumn>  r          = new ArrayList<>();
        HashSet<String>         seenNames  = new HashSet<>();
        DatabaseMetaData        meta       = connection.getMetaData();
        ResultSet               res        = null;

        try {
            // Null catalog and schema patterns do not narrow the search, so same-named tables in
            // several schemas can return the same column name more than once.
            res = meta.getColumns(null, null, table, null);

            while (res.next()) {
                String  columnName  = res.getString("COLUMN_NAME");

                if (seenNames.contains(columnName)) {
                    continue;
                }

                seenNames.add(columnName);
                r.add(new TableColumn(columnName, res.getString("TYPE_NAME")));
            }
        } finally {
            Database.safeClose(res);
        }

        return r;
    }

    /**
     * Runs once per successful start. It checks the connection, fetches the row count, then opens
     * a scroll-insensitive, read-only cursor over the select from getRowsSqlQuery. isBeforeFirst
     * is false when the result has no rows, which sets emptyResultSet. SQL and quoting failures
     * are logged with the failing query and rethrown as IOException. A missing or closed
     * connection throws IllegalStateException, which is not wrapped.
     */
    private void beginRequest()
        throws IOException
    {
        // Declared outside the try so the failed statement text can be logged in the catch.
        String query = "";

        try {
            if ((odbcConnection == null) || odbcConnection.isClosed()) {
                throw new IllegalStateException("Unable to access closed connection.");
            }

            // A failed count query yields 0 rather than an error, so the select still runs.
            numberOfRows = getNumberOfRowsFromDatabase();

            statement = odbcConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                                           ResultSet.CONCUR_READ_ONLY);

            query = getRowsSqlQuery();
            trace.debug("ODBC Query: " + query);
            resultSet = statement.executeQuery(query);

            if(!resultSet.isBeforeFirst())
            {
                emptyResultSet = true;
            }

            hasStarted = true;
        } catch (SQLException | OdbcSource.QuoteException e) {
            log.error(e, e);
            log.error("Failed statement: " + query);
            IOException e2 = new IOException("Unable to connect to ODBC source.");
            e2.initCause(e);
            throw e2;
        }
    }

    public void setTableName(@NotNull String tableName)
    {
        this.tableName = tableName;
    }

    @NotNull
    public String getTableName()
    {
        return tableName;
    }

    public @NotNull String getWhere()
    {
        return where;
    }

    public void setWhere(@NotNull String where)
    {
        this.where = where;
    }

    /**
     * Wraps identifier in the driver's quote string; with a quote string of " the identifier Order
     * becomes "Order". A missing connection throws IllegalStateException before the try, and an
     * SQL error becomes a QuoteException without a cause attached.
     */
    public String getQuotedIdentifier(String identifier)
    {
        checkNotNullConnection();

        try {
            checkNotClosedConnection();
            return doQuoteIdentifier(identifier);
        }
        catch (SQLException e) {
            throw new OdbcSource.QuoteException();
        }
    }

    /**
     * Expects odbcConnection to be set; getQuotedIdentifier ensures that with
     * checkNotNullConnection, and beginRequest checks it before reaching the count query.
     */
    void checkNotClosedConnection() throws SQLException
    {
        if (odbcConnection.isClosed()) throw new IllegalStateException("Unable to access closed connection.");
    }

    void checkNotNullConnection()
    {
        if (odbcConnection == null) {
            throw new IllegalStateException("Must connect before quoting identifiers.");
        }
    }

    @NotNull
    String doQuoteIdentifier(String identifier) throws SQLException
    {
        // The quote string is fetched from metadata on each call and placed unchanged on both
        // sides of the identifier.
        DatabaseMetaData meta = odbcConnection.getMetaData();
        String quote = meta.getIdentifierQuoteString();
        return quote + identifier + quote;
    }

    /**
     * Closes the result set, then the statement, then the connection, skipping the first two once
     * the connection is already closed. The buffered rows, hasStarted and emptyResultSet are reset
     * as well.
     */
    @Override
    public synchronized void close()
    {
        if (odbcConnection != null) {
            if (resultSet != null) {
                try {
                    // Closing is skipped once the connection is already closed, but the field is
                    // still cleared; if close throws, the field keeps its value and the error is
                    // only logged.
                    if (!odbcConnection.isClosed()) resultSet.close();
                    resultSet = null;
                } catch (SQLException e) {
                    log.error(e, e);
                }
            }

            if (statement != null) {
                try {
                    if (!odbcConnection.isClosed()) statement.close();
                    statement = null;
                } catch (SQLException e) {
                    log.error(e, e);
                }
            }

            try {
                if (!odbcConnection.isClosed()) odbcConnection.close();
                odbcConnection = null;
            } catch (SQLException e) {
                log.error(e, e);
            }
        }

        // Cleared again here because the assignment inside the try is skipped when closing the
        // connection throws.
        odbcConnection = null;
        numberOfRows = (-1);
        hasStarted = false;
        emptyResultSet = false;
        rows.clear();
    }

    /**
     * Calls close() when the object is collected, after the superclass finalizer; close() with no
     * connection only resets the fields, so a repeated call is harmless.
     */
    @Override
    protected void finalize()
        throws Throwable
    {
        super.finalize();
        close();
    }

    @Override
    @NotNull
    public List<TableColumn> getColumns()
    {
        // Returns the cached list itself, which stays empty until open() succeeds.
        return columns;
    }

    /**
     * Starts the request on first call so the count is fetched. If that fails, the IOException is
     * only logged and the current value is returned, which is -1 when the count was never reached.
     */
    @Override
    public int getNumberOfRows()
    {
        if (!hasStarted) {
            try {
                beginRequest();
            } catch (IOException e) {
                log.error(e, e);
            }
        }

        return numberOfRows;
    }

    /**
     * Returns the first column of the first row of the count query. It returns 0 when the query
     * returns no row or fails with an SQL or quoting error, and logs the query text on failure.
     * The statement and result set are closed in all cases.
     */
    public int getNumberOfRowsFromDatabase()
    {
        String query = "";
        Statement s = null;
        ResultSet rs = null;

        try {
            checkNotClosedConnection();
            s = odbcConnection.createStatement();
            query = getNumberOfRowsSqlQuery();
            rs = s.executeQuery(query);
            if (!rs.next()) return 0;
            return rs.getInt(1);
        } catch (SQLException | OdbcSource.QuoteException e) {
            log.error("Failed statement: " + query, e);
        } finally {
            Database.safeClose(rs, s);
        }

        return 0;
    }

    /**
     * Advances the cursor one row at a time and appends each row until index row exists; with 3
     * rows buffered, a request for row 5 reads 3 more rows into indices 3 to 5. Running out of
     * rows or a cursor error gives NoSuchRowException, and rows read before the failure stay
     * buffered.
     */
    private void bufferTo(int row)
        throws NoSuchRowException, UndefinedColumnException, IOException
    {
        while (rows.size() <= row) {
            try {
                if (!resultSet.next()) {
                    throw new NoSuchRowException("Unable to retrieve row " + row + ".");
                }
            } catch (SQLException e1) {
                log.error(e1, e1);
                throw new NoSuchRowException("Unable to retrieve row " + row + ".");
            }

            // One slot per cached column. With ODBC_RESULT_BY_INDEX on, values are read by 1-based
            // position, so the select's column order must match columns; otherwise they are read
            // by column name. The preference is read again for every value.
            String[]  r = new String[columns.size()];

            for (int i = 0; i < columns.size(); i++) {
                try {
                    if (Preferences.getBool(RegistryKey.ODBC_RESULT_BY_INDEX)) {
                        r[i] = resultSet.getString(i + 1);
                    } else {
                        r[i] = resultSet.getString(columns.get(i).name);
                    }
                } catch (SQLException e) {
                    log.error(e, e);
                    throw new UndefinedColumnException("Unable to read column " + i + " (" + columns.get(i) + ").");
                }

                if (trace.isDebugEnabled()) {
                    trace.debug("Read column " + i + " (" + columns.get(i) + "): " +
                                Debug.dump(r[i]));
                }
            }

            rows.add(r);
        }
    }

    /**
     * Starts the request on first use, buffers rows up to row, and returns the value at
     * columnName's position in the cached column list. Every row gives null when the select was
     * empty, and an SQL NULL value gives an empty string. A row past the end of the result gives
     * NoSuchRowException, including when the request itself could not start.
     */
    @Override
    @Nullable
    public String getValue(int row, @NotNull String columnName)
        throws UndefinedColumnException, NoSuchRowException
    {
        if (!hasStarted) {
            try {
                beginRequest();
            } catch (IOException e) {
                log.error(e, e);
                NoSuchRowException ne = new NoSuchRowException("Unable to retrieve row " + row + ".");
                ne.initCause(e);
                throw ne;
            }
        }

        if(emptyResultSet) return null;

        if (row >= rows.size()) {
            try {
                bufferTo(row);
            } catch (IOException e) {
                NoSuchRowException ne = new NoSuchRowException("Unable to retrieve row " + row + ".");
                ne.initCause(e);
                throw ne;
            }
        }

        String  value = rows.get(row)[indexOfColumnWithName(columnName)];

        return (value != null) ? value : "";
    }

    /**
     * Loads the driver class by name. When the class is not on the classpath it logs the error and
     * returns false, and each caller raises its own exception type.
     */
    public static boolean loadOpenLinkOdbcDriver()
    {
        try {
            Class.forName("openlink.jdbc4.Driver");
            return true;
        } catch (ClassNotFoundException e) {
            log.error(e, e);
            return false;
        }
    }

    /**
     * Opens a new connection that is independent of any instance state, for metadata lookups; the
     * caller owns it and must close it. A failure to load the driver and a failure to connect map
     * to different exception types.
     */
    @NotNull
    static public Connection createConnection(@NotNull OdbcSourceAuth auth)
        throws OdbcDriverException, OdbcSourceException
    {
        if (!loadOpenLinkOdbcDriver()) {
            throw new OdbcDriverException("Unable to load ODBC driver.");
        }

        try {
            return DriverManager.getConnection(new OpenlinkOdbcSourceMeta(auth).getConnectionString());
        } catch (SQLException e) {
            log.error(e, e);
            throw new OdbcSourceException("Unable to connect to ODBC source.", e);
        }
    }

    /**
     * Maps each column name of tableName to its TYPE_NAME; if a name is reported more than once,
     * the last row wins.
     */
    @NotNull
    protected HashMap<String, String> getColumnTypes() throws SQLException
    {
        HashMap<String, String> columnTypes = new HashMap<>();
        DatabaseMetaData meta = odbcConnection.getMetaData();
        ResultSet res = meta.getColumns(null, null, tableName, null);

        try {
            while (res.next()) {
                String  columnName = res.getString("COLUMN_NAME");
                String columnType = res.getString("TYPE_NAME");

                columnTypes.put(columnName, columnType);
            }
        } finally {
            Database.safeClose(res);
        }

        return columnTypes;
    }

    /**
     * Builds one INSERT whose column list follows the map's source columns in array order, each
     * replaced by its mapped target name, with one placeholder per column; source columns a and b
     * mapped to X and Y on table T give INSERT INTO T( X, Y ) VALUES ( ?, ? ). Each order is
     * loaded from the shared order buffer by primary key and its values are bound by the target
     * column's reported type. A row is executed only if every value converted. Returns the number
     * of rows inserted.
     */
    public int writerOrders(@NotNull long[] orders, @NotNull ExportOrderMap map)
        throws SQLException, OdbcSourceException, OdbcDriverException
    {
        HashMap<String, String> columnTypes = getColumnTypes();

        String sqlStatement = "INSERT INTO " + tableName + "( ";
        String ques = "( ";
        String columnValues[] = map.getSourceColumns().toArray(new String[0]);

        for (String columnValue : columnValues) {
            String mappedName = map.get(columnValue);
            sqlStatement += mappedName + ", ";
            ques += "?, ";
        }


        // Removes the trailing comma and space left by the loop before closing each list.
        sqlStatement = sqlStatement.substring(0, sqlStatement.length()-2) + " )";
        ques = ques.substring(0, ques.length()-2) + " )";

        sqlStatement += " VALUES " + ques;

        // try-with-resources closes the prepared statement, but the connection stays open.
        try (PreparedStatement preSt = odbcConnection.prepareStatement(sqlStatement)) {
        CoreOrderBuffer buffer = OrderBufferProvider.getInstance().getOrderBuffer();
        int finishedOrder = 0;

        for (long id : orders) {
            Order o = buffer.getOrderByPK(id);
            // Reset for each order. One failed conversion keeps that order out of the table, but
            // the remaining columns are still tried, and each failure adds its own warning.
            boolean addFlag = true;

            for (int step = 0; step < columnValues.length; step++) {

                String columnName = map.get(columnValues[step]);
                String columnType = columnTypes.get(columnName);
                String value = CustomMapOrderExporter.getValueForColumn(o, columnValues[step], map);

                try {
                    // A column missing from the type map, or with an empty type name, is bound as
                    // a string, the same as the character types.
                    if ((columnType == null) || "".equals(columnType) ||
                        columnType.equalsIgnoreCase("CHAR") ||
                        columnType.equalsIgnoreCase("VARCHAR") || columnType.equalsIgnoreCase("LONGVARCHAR")) {

                        //string
                        preSt.setString(step+1, value);
                    } else if (columnType.equalsIgnoreCase("BINARY") ||
                               columnType.equalsIgnoreCase("VARBINARY") ||
                               columnType.equalsIgnoreCase("LONGVARBINARY")) {

                        //binary
                        preSt.setBytes(step + 1, CustomMapOrderExporter.getValueForColumn(o, columnValues[step], map).getBytes());
                    } else if (columnType.equalsIgnoreCase("BIT")) {
                        // Boolean.parseBoolean does not throw: any text other than true, in any
                        // case, binds false.
                        preSt.setBoolean(step+1, Boolean.parseBoolean(value));
                    } else if (columnType.equalsIgnoreCase("TINYINT") ||
                               columnType.equalsIgnoreCase("SMALLINT")) {
                        // Numeric parses throw on null, empty or non-numeric text, and the catch
                        // turns that into a skipped order; for example 12.5 in an INTEGER column
                        // is rejected, while 300 in a TINYINT column passes parseShort and is left
                        // to the database.
                        preSt.setShort(step+1, Short.parseShort(value));
                    } else if (columnType.equalsIgnoreCase("INTEGER")) {
                        preSt.setInt(step+1, Integer.parseInt(value));
                    } else if (columnType.equalsIgnoreCase("REAL") || columnType.equalsIgnoreCase("FLOAT")) {
                        preSt.setFloat(step+1, Float.parseFloat(value));
                    } else if (columnType.equalsIgnoreCase("BIGINT")) {
                        preSt.setLong(step+1, Long.parseLong(value));
                    } else if (columnType.equalsIgnoreCase("DOUBLE")) {
                        preSt.setDouble(step+1, Double.parseDouble(value));
                    } else if (columnType.equalsIgnoreCase("DECIMAL") || columnType.equalsIgnoreCase("NUMERIC")) {
                        preSt.setBigDecimal(step+1, new BigDecimal(value));
                    } else if (columnType.equalsIgnoreCase("DATE")) {
                        // DATE, TIME and TIMESTAMP columns all expect the value as epoch
                        // milliseconds, and each is bound with its matching setter.
                        preSt.setDate(step+1, new Date(Long.parseLong(value)));
                    } else if (columnType.equalsIgnoreCase("TIME")) {
                        preSt.setTime(step+1, new Time(Long.parseLong(value)));
                    } else if (columnType.equalsIgnoreCase("TIMESTAMP")) {
                        preSt.setTimestamp(step+1, new Timestamp(Long.parseLong(value)));
                    } else {
                        // Any other type name gets the raw string, and the driver converts it.
                        preSt.setObject(step+1, value);
                    }
                } catch (Exception ex) {
                    addFlag = false;
                    log.error(ex.getMessage(), ex);

                    // The warning names the order, the value and the target type, under the Export
                    // Warnings heading.
                    MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Export Warnings", "Unable to Export " + o, "Cannot convert " + value + " to " + columnType + ".");
                }
            }

            if (addFlag) {
                // Runs with the parameters bound for this order; every index was set in this pass,
                // because an order with a failed bind is not executed.
                preSt.execute();
                finishedOrder++;
            }
        }

        // JDBC's commit() throws if the connection is in auto-commit mode, where each row is
        // committed as it is inserted.
        if (!odbcConnection.getAutoCommit()) odbcConnection.commit();

        return finishedOrder;
        }
    }

    @Override
    @NotNull
    public OdbcSourceMeta getMeta()
    {
        // Returns a new metadata helper over the same credentials; it opens its own connections
        // rather than using this source's connection.
        return new OpenlinkOdbcSourceMeta(auth);
    }
}
