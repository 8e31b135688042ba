/*
 * Holds the single active database backend and manages its lifecycle, connection handout and
 * cleanup. The static instance is chosen by initTestMode, initClientMode or restart, and
 * getInstance creates one through restart when none exists. Connections come from the subclass's
 * _getConnection, wrapped with autocommit off, so callers must commit and then release them
 * through safeClose, which rolls back leftovers. Shutdown moves the state from RUNNING through
 * STOPPING to STOPPED, posting a termination notification in between. retryOnDeadlock reruns a
 * unit of work on one connection when SQLState 40001 is reported.
 */
package com.selsavio.db;

import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.Debug;
import com.selsavio.cordage.util.dbtypes.DBType;
import com.selsavio.network.NetworkManager;
import com.selsavio.orders.SearchIterator;
import com.selsavio.util.SUtility;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the connection source and its teardown through _getConnection and _shutdown.
 * They call init once the source is ready, so the state becomes RUNNING.
 */
public abstract class Database {
  private static final Logger log = Logger.getLogger(Database.class);
  private static final Logger trace = Logger.getLogger("trace");

  /**
   * Counts retries after the first attempt, so the default allows up to six runs of the work.
   */
  static public final int AUTOMATIC_DEADLOCK_RETRIES = 5;

  /**
   * When true, pool counts are printed on every connection open and close.
   */
  private static boolean POOL_MONITORING = false;

  /**
   * Replaced by initTestMode, initClientMode and restart; most static methods read it.
   */
  private static Database instance;

  /**
   * One unit of work run by retryOnDeadlock; its result is returned only after the connection has
   * been committed.
   */
  public interface SqlRunnable {
    public @Nullable Object run(Connection c) throws SQLException;
  }

  static public enum State {
    NEW, RUNNING, STOPPING, STOPPED
  }

  /**
   * Moves from NEW to RUNNING in init, then to STOPPING and STOPPED in shutdown; getConnection
   * refuses the last two.
   */
  @NotNull
  protected State state = State.NEW;

  protected void init() throws SQLException {
    state = State.RUNNING;
  }

  @NotNull
  private static Database createDatabaseSqlite() {
    final String className = "com.selsavio.db.DatabaseSqlite";
    try {
      Class<?> clazz = Class.forName(className);
      // The flag is set before the instance is created.
      DBType.isSqlite = true;
      return (Database)clazz.newInstance();
    } catch (ClassNotFoundException | InstantiationException
        | IllegalAccessException e) {
      throw new RuntimeException("Unable to create test database.", e);
    }
  }

  public static synchronized void initTestMode() {
    // An existing backend is shut down before being replaced, so its resources are released.
    if (instance != null) {
      shutdown();
    }
    instance = createDatabaseSqlite();
  }

  public static synchronized void initClientMode(String serverHost,
      int serverPort, String serverUser, String serverPass) {
    try {
      if (instance != null) {
        shutdown();
      }
      // The constructor stores host, port and credentials in static DatabaseMySql fields, which
      // later no-argument restarts reuse.
      instance = new DatabaseMySql(serverHost, serverPort, serverUser, serverPass);
    } catch (SQLException e) {
      throw new RuntimeException("Unable to configure database.", e);
    }
  }

  /**
   * Preferred method to obtain a new database object. This might be a MySQL or SQLlite depending
   * how Database was set up.
   */
  public static synchronized void restart() throws SQLException {
    trace.info("Restarting database");
    // Captured before shutdown because the next backend type follows the old one. SQLite stays
    // SQLite, no instance or a local MySQL gives a new local MySQL, and anything else gives a
    // DatabaseMySql with the stored settings.
    final boolean wasTestMode = instance != null && instance._isSqlite();
    final boolean wasNullOrLocal = instance == null || instance instanceof DatabaseMySqlLocal;
    // Only a running backend is shut down; a stopped or new one is simply replaced.
    if (instance != null && instance.state == State.RUNNING) {
      shutdown();
    }
    if (wasTestMode) {
      instance = createDatabaseSqlite();
    } else if (wasNullOrLocal) {
      instance = new DatabaseMySqlLocal();
    } else {
      instance = new DatabaseMySql();
    }
  }

  public static void shutdown() {
    // Unsynchronized early exit; the synchronized recheck below lets only one caller move the
    // state to STOPPING and continue.
    if (instance == null || instance.state == State.STOPPED) {
      return;
    }
    synchronized (Database.class) {
      if (instance.state == State.STOPPING) {
        return;
      }
      instance.state = State.STOPPING;
    }
    // On a server the notification also goes over the network; otherwise it stays local. During
    // delivery the state is STOPPING, so listeners can get connections only through
    // getConnectionForce.
    if (NetworkManager.getSharedNetworkManager().isServer()) {
      NotificationCenter.defaultCenter().postNetworkNotification(DatabaseWillTerminateNotification, null);
    } else {
      NotificationCenter.defaultCenter().postNotification(DatabaseWillTerminateNotification, null);
    }
    instance.state = State.STOPPED;
    // Connections still registered are only logged, not closed, and the backend tears down while
    // the map's lock is held.
    synchronized (ConnectionWrapper.openConnections) {
      for (ConnectionWrapper wrapper : ConnectionWrapper.openConnections.keySet()) {
        log.warn("Connection still open: " + wrapper);
      }
      instance._shutdown();
    }
  }

  protected abstract void _shutdown();

  public synchronized static boolean isRunning() {
    return instance != null && instance.state == State.RUNNING;
  }

  /** This method will attempt to create the database if none yet exists. */
  public static synchronized Database getInstance() throws SQLException {
    // When no instance existed, restart creates a local MySQL backend.
    if (instance == null) {
      restart();
    }
    return instance;
  }

  @NotNull
  public static DatabaseQueryRunner getQueryRunner() throws SQLException {
    // May create and start the database through getInstance.
    return new DatabaseQueryRunner(getInstance());
  }

  @NotNull
  public ConnectionWrapper getConnection() throws SQLException {
    if (state == State.STOPPING || state == State.STOPPED) {
      throw new IllegalStateException("Connection requested after stop (state " + state + ").");
    }
    return getConnectionForce();
  }

  @NotNull
  public ConnectionWrapper getConnectionForce() throws SQLException {
    if (POOL_MONITORING) {
      printPoolStatus("open");
    }

    ConnectionWrapper c = new ConnectionWrapper(_getConnection());
    // Every connection handed out is in manual-commit mode; if the driver keeps autocommit on, the
    // connection is closed and an SQLException is raised.
    c.setAutoCommit(false);
    if (c.getAutoCommit()) {
      c.close();
      throw new SQLException("Unable to disable autocommit.");
    }
    return c;
  }

  protected abstract Connection _getConnection() throws SQLException;

  public static void safeClose(@Nullable Connection connection) {
    if (connection == null) {
      return;
    }
    try {
      // Warnings are logged, pending work is rolled back, then the connection is closed. Each step
      // catches its own SQLException, so one failure does not skip the later steps.
      for (SQLWarning warning = connection.getWarnings(); warning != null; warning = warning.getNextWarning()) {
        trace.warn(warning);
      }
    } catch (SQLException e) {
      log.error("Unable to list warnings.", e);
    }
    try {
      if (!connection.getAutoCommit()) {
        // roll back operations that may be pending
        connection.rollback();
      }
    } catch (SQLException e) {
      log.error(e, e);
    }
    try {
      connection.close();
    } catch (SQLException e) {
      log.error("Unable to close connection.", e);
    }

    if (POOL_MONITORING) {
      try {
        getInstance().printPoolStatus("close");
      } catch (SQLException e) {
        // poolMonitoring is really intended to be for development ONLY; make sure we close the
        // connection even if tracing is on.
      }
    }
  }

  public static void safeClose(@Nullable Statement statement) {
    if (statement == null) {
      return;
    }
    try {
      statement.close();
    } catch (SQLException e) {
      log.error("Unable to close statement.", e);
    }
  }

  public static void safeClose(@Nullable SearchIterator searchIterator) {
    if (searchIterator != null) {
      searchIterator.close();
    }
  }

  public static void safeClose(@Nullable ResultSet rs) {
    if (rs == null) {
      return;
    }
    try {
      rs.close();
    } catch (SQLException e) {
      log.error("Unable to close resultset.", e);
    }
  }

  public static void safeClose(@Nullable SInsertStatement sis) {
    if (sis == null) {
      return;
    }
    try {
      sis.close();
    } catch (SQLException e) {
      log.error("Unable to close SInsertStatement.", e);
    }
  }

  /**
   * Arguments are dispatched by runtime type in the caller's order, so pass result sets and
   * statements before their connection. Nulls are skipped; any other type throws
   * IllegalArgumentException after earlier arguments were already closed.
   */
  public static void safeClose(@NotNull Object ... arguments) {
    for (Object obj : arguments) {
      if (obj instanceof Connection) {
        safeClose((Connection) obj);
      } else if (obj instanceof Statement) {
        safeClose((Statement) obj);
      } else if (obj instanceof ResultSet) {
        safeClose((ResultSet) obj);
      } else if (obj instanceof SearchIterator) {
        safeClose((SearchIterator) obj);
      } else if (obj instanceof SInsertStatement) {
        safeClose((SInsertStatement) obj);
      } else if (obj != null) {
        throw new IllegalArgumentException(obj + " is not a recognized safeClose type.");
      }
    }
  }

  /** Retry the given runnable in case of deadlock. */
  public static void retryOnDeadlock(@NotNull SqlRunnable aRunnable) throws SQLException {
    retryOnDeadlock(aRunnable, AUTOMATIC_DEADLOCK_RETRIES);
  }

  /** Retry the given runnable in case of deadlock; a new connection will be created. */
  @Nullable
  public static Object retryOnDeadlock(@NotNull SqlRunnable aRunnable, int retries) throws SQLException {
    // A fresh connection owned by this call; closing it in finally rolls back anything left
    // uncommitted by a failed run.
    Connection c = getInstance().getConnection();
    try{
      return retryOnDeadlock(aRunnable, retries, c);
    } finally {
      safeClose(c);
    }
  }

  /** Retry the given runnable in case of deadlock; assume the same Connection. */
  @Nullable
  public static Object retryOnDeadlock(@NotNull SqlRunnable aRunnable, int retries, @NotNull Connection c) throws SQLException {
    Object r  = null;
    // Trace with retries 5: the work runs while the value before decrement is 0 or more, so six
    // times. After the sixth failure retries is -1 and the exception is rethrown. With retries 0
    // the work runs once.
    while(retries-- >= 0) {
      try {
        r = aRunnable.run(c);
        break;
      } catch (SQLException e) {
        String sqlState = e.getSQLState();
        // 40001 is the standard serialization-failure SQLState, treated here as deadlock; any
        // other SQL error is rethrown at once without rollback.
        if ("40001".equals(sqlState)) {
          if (retries >= 0) {
            trace.info("Database deadlock retry at " + SUtility.subStackTrace(e, 8, 6));
            // Undoes the failed attempt's partial work before rerunning on the same connection.
            c.rollback();
          } else {
            if (trace.isDebugEnabled()) {
              // On the final failure, debug tracing also dumps the InnoDB engine status before the
              // exception is rethrown.
              trace.debug(Debug.dump(Database.getQueryRunner().query(c, "SHOW ENGINE INNODB STATUS", (ResultSetHandler) new ArrayListHandler())));
            }
            throw e;
          }
        } else {
          throw e;
        }
      }
    }
    // Reached only after a successful run, so one commit covers the whole unit of work.
    c.commit();
    return r;
  }

  public static boolean isSqlite() {
    // Requires an instance; without one this throws NullPointerException.
    return instance._isSqlite();
  }

  protected boolean _isSqlite() {
    return false;
  }

  public static boolean isMysql() {
    // False when no instance exists.
    return instance instanceof DatabaseMySqlLocal ||
           instance instanceof DatabaseMySql;
  }

  public void printPoolStatus(String prefix) {
    // Override to show status.
  }

  /**
   * Grant network user access on all tables with specified credentials.
   */
  public void grantNetworkUserAccess(@NotNull String databaseUser, String databasePass, @NotNull String clientIp) throws SQLException {
    // The values are spliced into quoted SQL literals, so their characters are checked first.
    checkParameters(databaseUser, databasePass, clientIp);

    // Uses getConnection, so granting fails once the database is stopping. Revoking below uses
    // getConnectionForce and still works then.
    Connection c = getConnection();
    Statement s = null;
    try {
      s = c.createStatement();
      s.executeUpdate(String.format("GRANT SELECT, INSERT, UPDATE, DELETE ON selsavio.* TO '%s'@'%s' IDENTIFIED BY '%s'", databaseUser, clientIp, databasePass));
      c.commit();
    } finally {
      safeClose(s, c);
    }
  }

  /**
   * Revoke network user with specified credentials.
   */
  public void revokeNetworkUserAccess(@NotNull String databaseUser, @NotNull String clientIp) throws SQLException {
    checkParameters(databaseUser, null, clientIp);

    Connection c = getConnectionForce();
    Statement s = null;
    try {
      s = c.createStatement();
      s.executeUpdate(String.format("DROP USER '%s'@'%s'", databaseUser, clientIp));
      c.commit();
    } finally {
      safeClose(s, c);
    }
  }

  private static void checkParameters(@NotNull String databaseUser, @Nullable String databasePass, @NotNull String clientIp) {
    // A user may contain letters, digits, underscore, hyphen, slash and equals; password and
    // client address may contain letters, digits, underscore and dot. No allowed set contains a
    // quote, so a value cannot end its quoted literal. A null password skips its check.
    if (!databaseUser.matches("[-\\w\\d/=]+")) {
      throw new IllegalArgumentException("illegal characters in database user " + databaseUser);
    }
    if (databasePass != null && !databasePass.matches("[\\.\\w\\d]+")) {
      throw new IllegalArgumentException("illegal characters in database password " + databasePass);
    }
    if (!clientIp.matches("[\\.\\w\\d]+")) {
      throw new IllegalArgumentException("illegal characters in database client ip " + clientIp);
    }
  }

  /**
   * Posted on notificationCenter when the database will become unavailable. When services use this notification to stop they
   * should immediately return null to all future connection requests.
   */
  public static final String DatabaseWillTerminateNotification = "DatabaseWillTerminateNotification";
}
