/*
 * Answers whether an order exists by trueid, by namespace plus id, or by namespace plus unique_id.
 * It does this through one shared connection with a prepared statement for each query kind.
 * initialize opens the connection lazily and prepares every statement, and close tears them all
 * down and clears the creation time so the next query reopens. executeAndGetResult is synchronized
 * on the singleton: it binds the parameters, runs the SELECT 1 query, retries once after reopening
 * on SQLException, and reports whether any row came back. Under Sqlite the connection is closed
 * after every query; otherwise closeIfLifeOver closes it two minutes after it was opened.
 */
package com.selsavio.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.selsavio.db.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;

public class OrderFastExistsQuerys {
  private static final Logger trace = Logger.getLogger("trace");

  /**
   * 120 * 1000 = 120000 ms.
   */
  protected static final int FAST_EXISTS_LIFETIME = 120 * 1000;//2 minutes.
  @Nullable
  private Connection fastExistsConnection;
  @Nullable //null if uninitialized.
  private DateTime fastExistsCreatedAt;

  @NotNull
  private static final OrderFastExistsQuerys instance = new OrderFastExistsQuerys();

  protected OrderFastExistsQuerys() {
    //Nothing;
  }

  @NotNull
  public static OrderFastExistsQuerys getInstance() {
    return instance;
  }

  /**
   * The different fast exists queries run.
   */
  enum FastExistsQuery {
    /**
     * Each constant holds its own PreparedStatement, so statement state is static and shared by
     * every user of the enum.
     */
    BY_TRUEID("SELECT 1 FROM orders WHERE trueid=?"),
    BY_NAMESPACE_AND_ID("SELECT 1 FROM orders WHERE namespace=? AND id=?"),
    BY_NAMESPACE_AND_UNIQUE_ID("SELECT 1 FROM orders WHERE namespace=? AND unique_id=?");

    @NotNull
    final String sql;
    @Nullable
    PreparedStatement preparedStatement;
    
    FastExistsQuery(@NotNull String sql) {
      this.sql = sql;
    }

    public void prepare(@NotNull Connection connection) throws SQLException {
      // Throws NullPointerException if the driver returns null, rather than storing a null
      // statement.
      preparedStatement = Preconditions.checkNotNull(connection.prepareStatement(sql));
    }

    private void setParameters(@NotNull List<Object> parameters) throws SQLException {
      Preconditions.checkNotNull(preparedStatement);

      // JDBC parameters are 1-based, so list index i binds to position i+1; for example
      // (namespace, id) bind to positions 1 and 2.
      for(int i = 0; i < parameters.size(); i++) {
        Object parameter = parameters.get(i);
        
        if (parameter instanceof Long) {
          preparedStatement.setLong(i+1, (Long) parameter);
        } else if (parameter instanceof String) {
          preparedStatement.setString(i+1, (String) parameter);
        } else {
          // Only Long and String values can be bound; any other type throws.
          throw new UnsupportedOperationException();
        }
      }
    }

    /**
     * The caller takes care of closing the ResultSet.
     */
    @NotNull
    public ResultSet executeQuery() throws SQLException {
      // Fails with NullPointerException if prepare has not run or close has since cleared the
      // statement.
      Preconditions.checkNotNull(preparedStatement);
      return preparedStatement.executeQuery();
    }

    public void close() {
      Database.safeClose(preparedStatement);
      preparedStatement = null;
    }

    /**
     * @return the {@link PreparedStatement} or null if not initialized
     */
    @Nullable
    PreparedStatement getPreparedStatement() {
      return preparedStatement;
    }
  }

  protected synchronized void initialize() {
    if (fastExistsCreatedAt != null) {
      return;
    }
    
    try {
      // Set before connecting; a failed connect closes again, so the next call retries.
      fastExistsCreatedAt = new DateTime();
      fastExistsConnection = Database.getInstance().getConnection();
      fastExistsConnection.setAutoCommit(true);
      
      for (FastExistsQuery query : FastExistsQuery.values()) {
        query.prepare(fastExistsConnection);
      }
    } catch (SQLException e) {
      close();
      // Wrapped unchecked so the boolean exists methods need not declare SQLException.
      throw new RuntimeException("Unable to connect to database.", e);
    }
    
    trace.debug("Opened fast exists " + fastExistsConnection);
  }

  public synchronized void close() {
    trace.debug("Closing fast exists " + fastExistsConnection);

    for (FastExistsQuery query : FastExistsQuery.values()) {
      query.close();
    }

    Database.safeClose(fastExistsConnection);
    fastExistsConnection = null;
    // Clearing the creation time marks the object as uninitialized, so the next initialize
    // reopens.
    fastExistsCreatedAt = null;
  }

  public boolean orderExistsWithId(@NotNull String namespace, @NotNull String id) {
    ImmutableList<Object> parameters = ImmutableList.of(namespace, id);
    return executeAndGetResult(parameters, FastExistsQuery.BY_NAMESPACE_AND_ID);
  }

  public boolean orderExistsWithTrueid(long trueid) {
    // The cast to Object makes ImmutableList.of build a list of Object holding a boxed Long, which
    // setParameters binds with setLong.
    ImmutableList<Object> parameters = ImmutableList.of((Object) trueid);
    return executeAndGetResult(parameters, FastExistsQuery.BY_TRUEID);
  }

  public boolean orderExistsWithUniqueIdInNamespace(@NotNull String namespace, @NotNull String uniqueId) {
    ImmutableList<Object> parameters = ImmutableList.of(namespace, uniqueId);
    return executeAndGetResult(parameters, FastExistsQuery.BY_NAMESPACE_AND_UNIQUE_ID);
  }

  /**
   * Executes the query.
   *
   * @return true if the order exists
   */
  private synchronized boolean executeAndGetResult(@NotNull ImmutableList<Object> parameters, @NotNull FastExistsQuery query) {
    try {
      ResultSet rs;
      try {
        initialize();
        query.setParameters(parameters);
        rs = query.executeQuery();
      } catch (SQLException e) {
        // One retry: a stale connection is closed and reopened, then the parameters are bound
        // and the query run again; a second failure propagates.
        close();
        initialize();
        query.setParameters(parameters);
        rs = query.executeQuery();
      }
      
      try {
        // True when at least one row matches; the selected constant itself is never read.
        return rs.next();
      } finally {
        Database.safeClose(rs);
        
        //With Sqlite the connection is not kept open between queries.
        if (Database.isSqlite()) {
          close();
        }
      }
    } catch (SQLException e) {
      // A failure in the retry, or while reading the result, surfaces here as a RuntimeException.
      throw new RuntimeException("Unable to query database.", e);
    }
  }

  /**
   * Closes the connection once its lifetime has passed.
   */
  public void closeIfLifeOver() {
    if (fastExistsCreatedAt != null) {
      // For example, a connection opened at 10:00:00 gets closeAt 10:02:00, and the first call
      // after that closes it.
      DateTime closeAt = fastExistsCreatedAt.plusMillis(FAST_EXISTS_LIFETIME);
      if (closeAt.isBeforeNow()) {
        close();
      }
    }
  }
}
