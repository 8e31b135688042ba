/*
 * Answers catalog questions about a data source, namely its tables and a table's columns, and
 * builds the JDBC URL that the source class also connects with. getHeaders and getTables each open
 * a short-lived connection through OpenlinkOdbcSource.createConnection, read metadata, and close
 * it in a finally block, so no connection outlives a call. Both require a DSN and throw
 * IllegalStateException without one.
 */
package com.selsavio.odbc;

import com.selsavio.cordage.odbc.OdbcDriverException;
import com.selsavio.cordage.odbc.OdbcSourceAuth;
import com.selsavio.cordage.odbc.OdbcSourceException;
import com.selsavio.cordage.odbc.OdbcSourceMeta;
import com.selsavio.cordage.tablestorage.TableColumn;
import com.selsavio.db.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OpenlinkOdbcSourceMeta
    implements OdbcSourceMeta
{
    @NotNull
    private final OdbcSourceAuth auth;

    public OpenlinkOdbcSourceMeta(@NotNull OdbcSourceAuth auth)
    {
        this.auth = auth;
    }

    @Override
    @NotNull
    public List<TableColumn> getHeaders(@NotNull String tableName)
        throws OdbcSourceException, OdbcDriverException
    {
        if (auth.dsn == null) {
            throw new IllegalStateException("DSN should be set!");
        }

        Connection connection = OpenlinkOdbcSource.createConnection(auth);

        try {
            // listColumns drops repeated column names, so these headers match the columns an
            // opened source caches.
            return OpenlinkOdbcSource.listColumns(connection, tableName);
        } catch (SQLException e) {
            // The SQLException is kept as cause, and the connection is still closed by the finally
            // block.
            throw new OdbcSourceException("Failed to read table [" + tableName + "] columns", e);
        } finally {
            Database.safeClose(connection);
        }
    }

    @Override
    @NotNull
    public List<String> getTables()
        throws OdbcSourceException, OdbcDriverException
    {
        if (auth.dsn == null) {
            throw new IllegalStateException("DSN should be set!");
        }

        Connection connection = OpenlinkOdbcSource.createConnection(auth);

        try {
            return doGetTables(connection);
        } catch (SQLException e) {
            throw new OdbcSourceException("Failed to read database [" + auth.dsn + "] tables", e);
        } finally {
            Database.safeClose(connection);
        }
    }

    /**
     * Lists tables and views from every catalog and schema in the order reported, so a name can
     * appear more than once. Only the metadata result set is closed here; the connection belongs
     * to the caller.
     */
    @NotNull
    List<String> doGetTables(@NotNull Connection connection)
        throws SQLException
    {
        ResultSet  res = null;

        try {
            res = connection.getMetaData().getTables(null, null, null,  new String[] {"TABLE", "VIEW"});
            ArrayList<String>  tables = new ArrayList<>();

            while (res.next())
            {
                tables.add(res.getString("TABLE_NAME"));
            }

            return tables;
        } finally {
            Database.safeClose(res);
        }
    }

    @NotNull
    public String getConnectionString()
    {
        StringBuilder url = new StringBuilder("jdbc:openlink://ODBC/DSN=" + auth.dsn);

        if ((auth.username != null) && !auth.username.isEmpty()) {
            url.append("/UID=").append(auth.username);
        }

        if ((auth.password != null) && !auth.password.isEmpty()) {
            url.append("/PW=").append(auth.password);
        }

        return url.toString();
    }
}
