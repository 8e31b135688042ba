/*
 * Runs a caller-supplied action on every table of the connected database, committing after each
 * table while reporting progress. Table names are first read from JDBC metadata into a list, then
 * the action runs for each one on a single shared connection.
 */
package com.selsavio.db;

import com.google.common.base.Preconditions;
import com.selsavio.cordage.base.BackgroundTask;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * A background task to run a TableRunnable on each table in the app database.
 */
public class DatabaseAllTablesTask extends BackgroundTask {
  interface TableRunnable {
    public void run(Connection c, String table) throws SQLException;
  }

  private static Logger log = Logger.getLogger(DatabaseAllTablesTask.class);
  private static Logger trace = Logger.getLogger("trace");

  /**
   * Must be set through setTableRunnable before call, whose null check otherwise fails.
   */
  private TableRunnable tableRunnable;

  public DatabaseAllTablesTask(String name) {
    super(name);
  }
  public void setTableRunnable(TableRunnable tableRunnable) {
    this.tableRunnable = tableRunnable;
  }

  @Override
  @Nullable
  public Object call() throws SQLException {
    Preconditions.checkNotNull(tableRunnable);
    Connection c = null;
    Statement s = null;
    ResultSet res = null;
    try {
      setWorkTask("Finding tables...");
      // getConnectionForce skips the stopped-state check.
      c = Database.getInstance().getConnectionForce();
      DatabaseMetaData meta = c.getMetaData();
      res = meta.getTables(null, null, null, new String[] {"TABLE"});
      ArrayList<String> tables = new ArrayList<String>();
      while (res.next()) {
        tables.add(res.getString("TABLE_NAME"));
      }
      // Closed before the per-table work, so the metadata cursor is not open while the runnable
      // uses the connection.
      res.close();
      workDone = 1;
      // One unit for table discovery plus one per table: with 10 tables, totalWork is 11 and
      // workDone starts at 1.
      totalWork = 1 + tables.size();

      for (String table : tables) {
        tableRunnable.run(c, table);
        // Each table is committed separately, so a failure leaves earlier tables committed and the
        // remaining ones untouched.
        c.commit();
        workDone++;
      }
    } finally {
      Database.safeClose(res, s, c);
    }
    return null;
  }

}
