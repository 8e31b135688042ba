/*
 * MySQL backend that hands out connections from a c3p0 pool. Host, port and credentials are
 * static: the four-argument constructor sets them for every later instance, while the no-argument
 * constructor and the setters rely on values stored earlier. init builds the pool and only then
 * marks the database running. Shutdown logs still-active queries and then destroys the pool.
 */
package com.selsavio.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PooledDataSource;
import com.mysql.jdbc.Driver;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseMySql extends Database {
  private static Logger log = Logger.getLogger(DatabaseMySql.class);
  private static Logger trace = Logger.getLogger("trace");

  /**
   * Shared by all instances; a null host or port 0 makes establishConnection throw
   * IllegalStateException.
   */
  @Nullable
  private static String databaseHost = null;
  private static int databasePort = 0;
  private static String databaseUser = "root";
  private static String databasePass = null;

  /**
   * The c3p0 pool; getPool and printPoolStatus cast it back to pool types.
   */
  protected DataSource pooledDataSource;

  public DatabaseMySql() throws SQLException {
    init();
  }

  public DatabaseMySql(@Nullable String serverHost, int serverPort, String serverUser, String serverPass) throws SQLException {
    // Only the host is checked here; port 0 is caught later in establishConnection.
    if (serverHost == null) {
      throw new IllegalArgumentException("serverHost is null");
    }
    databaseHost = serverHost;
    databasePort = serverPort;
    databaseUser = serverUser;
    databasePass = serverPass;
    init();
  }

  @Override
  protected void init() throws SQLException {
    // The pool must exist before super.init sets the state to RUNNING.
    establishConnection();
    super.init();
  }

  private boolean establishConnection() throws SQLException {
    if (databaseHost == null || databasePort == 0) {
      throw new IllegalStateException("Can't connect without a database host and port.");
    }
    final String url, userName, password;

    url = String.format("jdbc:mysql://%s:%d/selsavio?useUnicode=true&characterEncoding=utf-8&allowMultiQueries=true&jdbcCompliantTruncation=false", databaseHost, databasePort);
    userName = databaseUser;
    password = databasePass;

    try {
      // Loads the MySQL driver class; failure is fatal and raised as an Error.
      Class.forName(Driver.class.getName());
    } catch (Exception e) {
      throw new Error("Fatal error intializing jdbc.");
    }
    ComboPooledDataSource cpds = new ComboPooledDataSource();

    try {
      cpds.setDriverClass("com.mysql.jdbc.Driver");
    } catch (PropertyVetoException e) {
      log.error(e,e);
      throw new Error("Fatal error intializing jdbc.");
    }

    cpds.setJdbcUrl(url);
    cpds.setUser(userName);
    cpds.setPassword(password);

    // The DB pool size.
    cpds.setMinPoolSize(5);
    // The pool starts at 5 connections, grows 5 at a time and is capped at 40.
    cpds.setAcquireIncrement(5);
    cpds.setMaxPoolSize(40);

    // Idle connections are dropped after 3600 seconds, and those beyond the minimum after 120
    // seconds.
    cpds.setMaxIdleTime(3600);
    cpds.setMaxIdleTimeExcessConnections(120);

    // Idle connections are tested with a simple query on a dedicated table.
    cpds.setAutomaticTestTable("c3p0test");
    // Idle connections are tested every 180 seconds, and no test is made at checkout or checkin.
    cpds.setIdleConnectionTestPeriod(180);
    // Returning a connection never commits; Database.safeClose rolls back pending work before
    // closing.
    cpds.setAutoCommitOnClose(false);

    cpds.setTestConnectionOnCheckout(false);
    cpds.setTestConnectionOnCheckin(false);

    // When we close the database we will have some open connections that have undone changes.
    cpds.setForceIgnoreUnresolvedTransactions(true);

    pooledDataSource = cpds;

    trace.info("Created database pool for " + databaseHost + ":" + databasePort);
    return true;
  }

  @Override
  protected Connection _getConnection() throws SQLException {
    return pooledDataSource.getConnection();
  }

  @Override
  protected void _shutdown() {
    try {
      // A 20-millisecond pause before the pool is destroyed; an interruption is ignored.
      Thread.sleep(20);
    } catch (InterruptedException e1) {
    }
    try {
      shutdownPool();
    } catch (SQLException e1) {
      log.error(e1,e1);
    }
  }

  protected void shutdownPool() throws SQLException {
    dumpProcessList();
    DataSources.destroy(pooledDataSource);
  }

  @NotNull
  public ComboPooledDataSource getPool() {
    return (ComboPooledDataSource)pooledDataSource;
  }

  private void dumpProcessList() throws SQLException {
    // Taken directly from the pool, bypassing the wrapper and state check, so it works during
    // shutdown.
    Connection monitor = _getConnection();
    monitor.setAutoCommit(false);
    QueryRunner qr = Database.getQueryRunner();
    try {
      List<Map<String, Object>> r = (List) qr.query(monitor, "SHOW FULL PROCESSLIST", (ResultSetHandler) new MapListHandler());
      JSONArray out = new JSONArray();
      for (Map<String, Object> row : r) {
        // Drops sleeping sessions and this method's own PROCESSLIST query, so only other running
        // statements are logged.
        if (!row.get("Command").equals("Sleep") &&
            !(row.get("Command").equals("Execute") && row.get("Info").equals("SHOW FULL PROCESSLIST"))) {
          out.put(row);
        }
      }
      if (out.length() > 0) {
        // Pretty-printed with a two-space indent and logged only when something is running.
        trace.info("-- Running queries --\n" + out.toString(2) + "\n-- End Running Queries --");
      }
    } catch (JSONException e) {
      throw new RuntimeException("JSON error.", e);
    } finally {
      safeClose(monitor);
    }
  }

  @Override
  public void printPoolStatus(String prefix) {
    final PooledDataSource pds = (PooledDataSource) pooledDataSource;
    try {
      // CC is total connections, BC busy and IC idle, across all users, written to standard error.
      System.err.println("DB " + prefix +
          " CC: " + pds.getNumConnectionsAllUsers() +
          " BC: " + pds.getNumBusyConnectionsAllUsers() +
          " IC: " + pds.getNumIdleConnectionsAllUsers());
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  /**
   * Affects only pools built later by establishConnection.
   */
  public static void setDatabaseHost(String databaseHost) {
    DatabaseMySql.databaseHost = databaseHost;
  }

  public static void setDatabasePort(int databasePort) {
    DatabaseMySql.databasePort = databasePort;
  }

}
