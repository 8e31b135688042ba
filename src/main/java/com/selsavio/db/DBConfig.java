/*
 * Stores and reads configuration settings as name/value rows in the config table, one row per
 * name. Reads take a fresh connection and return an empty DBString when no row matches. Writes
 * either upsert the row or delete it when the value is unset, then commit. Any SQLException is
 * rethrown as an AssertionError carrying the original cause, so callers face no checked
 * exceptions.
 */
package com.selsavio.db;

import com.selsavio.cordage.util.dbtypes.DBString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A place for storing simple key/value pairs in the database for configuration settings.
 */
public class DBConfig {
  private static Logger log = Logger.getLogger(DBConfig.class);

  private static final String DB_CONFIG_REMEMBERED_SECOND = "first_remembered_ts";

  private static boolean memoryRecursion = false;
  private static long installSecond = 0;

  /** Read a setting from the config table. */
  @NotNull
  public static DBString getConfig(String key) {
    final String sql = "SELECT value FROM config WHERE name=?";
    try {
      // Checked before any connection is taken, so a database that was never started or is
      // stopping fails here with IllegalStateException instead of being started lazily by
      // getInstance.
      if (!Database.isRunning()) {
        throw new IllegalStateException("Database is not running.");
      }
      Connection c = null;
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
        c = Database.getInstance().getConnection();
        ps = c.prepareStatement(sql);
        ps.setString(1, key);
        rs = ps.executeQuery();
        if(rs.next()) {
          // Only the first matching row is read.
          return DBString.of(rs, "value");
        } else {
          return DBString.of();
        }
      } finally {
        // Closes in reverse order of opening; the connection has autocommit off, so this also
        // rolls back the read-only transaction.
        Database.safeClose(rs, ps, c);
      }
    } catch (SQLException e) {
      AssertionError ae = new AssertionError("Unable to read configuration value.");
      ae.initCause(e);
      throw ae;
    }
  }

  /** Save a setting to the database. */
  public static void setConfig(@Nullable String key, @NotNull DBString value) {
    // Keys must be 1 to 24 characters long; for example, a 25-character key is rejected before any
    // connection is taken.
    if (key == null || key.length() == 0) {
      throw new IllegalArgumentException("No key specified.");
    }
    if (key.length() > 24) {
      throw new IllegalArgumentException("Key must be shorter than 25 characters.");
    }
    try {
      Connection c = null;
      PreparedStatement ps = null;
      try {
        c = Database.getInstance().getConnection();
        // A set value is inserted, updating the existing row on a duplicate name; an unset value
        // removes the row, so a later getConfig returns an empty DBString.
        if (value.isSet()) {
          SInsertStatement sis = new SInsertStatement("config");
          sis.setDuplicateUpdate(true);
          sis.addColumns("name", "value");
          sis.finalizeColumnsAndConnect(c);
          sis.setString("name", key);
          sis.setDBType("value", value);
          sis.insert();
          sis.close();
        } else {
          ps = c.prepareStatement("DELETE FROM config WHERE name=?");
          ps.setString(1, key);
          ps.executeUpdate();
        }
        // Needed because connections run with autocommit off and safeClose rolls back anything
        // uncommitted.
        c.commit();
      } finally {
        Database.safeClose(ps, c);
      }
    } catch (SQLException e) {
      AssertionError ae = new AssertionError("Unable to save configuration value.");
      ae.initCause(e);
      throw ae;
    }
  }

}
