package com.selsavio.db;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One schema upgrade step. It moves the database from a required major/minor version to the next
 * minor version.
 */
public abstract class SMDBUpdater extends Task {
	protected static Logger log = Logger.getLogger(SMDBUpdater.class);
	private static Logger trace = Logger.getLogger("trace");
	private String[] sql;
	protected int executed = 0;

	@Nullable
	public Exception error = null;

	public abstract int getMajorVersionPreUpdate();

	@NotNull
	public String getMajorVersionPreUpdateString() {
		// Any major version other than 13 is treated as 1.4.
		return getMajorVersionPreUpdate() == 13 ? "SMDB1.3" : "SMDB1.4";
	}

	public abstract int getMajorVersionPostUpdate();

	@NotNull
	public String getMajorVersionPostUpdateString() {
		return getMajorVersionPostUpdate() == 13 ? "SMDB1.3" : "SMDB1.4";
	}

	public abstract int getRequiredMinorVersionUpdate();

	public int getMinorVersionPostUpdate() {
		return getRequiredMinorVersionUpdate() + 1;
	}

	/**
	 * This method is responsible for reading the database version number (major and minor) to determine if this update is valid,
	 * then updating the database if the current version is up-to-spec.
	 *
	 * @return True if the update was performed successfully, else false.
	 * @throws UnknownDatabase If the database version is not set correctly or the operation could not be performed.
	 */
	public abstract boolean update() throws UnknownDatabase, SQLException;

	/**
	 * This method is responsible for verifying that the database has the major version and minor version
	 * this update requires.
	 * @return True if verification succeeded, else false.
	 */
	protected boolean verify() {
		// Both the stored dbversion and dbminor must match exactly. Otherwise the update does not
		// apply.
		DBString want;

		want = getMajorVersionPreUpdate() == 13 ? DBString.of("SMDB1.3") : DBString.of("SMDB1.4");
		if(!want.equals(DBConfig.getConfig("dbversion"))) {
			return false;
		}

		want = DBString.of(getRequiredMinorVersionUpdate() + "");
		if(!want.equals(DBConfig.getConfig("dbminor"))) {
			return false;
		}
		return true;
	}

	/**
	 * Runs the queries in order on one connection and commits once at the end. A query that fails
	 * stops the run, and nothing is committed. executed counts completed queries for progress
	 * reporting.
	 */
	protected void execute(@NotNull String... queries) throws SQLException {
		setSql(queries);
		if(CoreUtil.isWindows()) {
			Database.restart();
		}
		Connection connection = null;
		Statement statement = null;
		try {
			connection = Database.getInstance().getConnection();
			statement = connection.createStatement();

			// On Windows, tables are flushed before the first query and between queries, with a
			// short pause after each flush.
			if(CoreUtil.isWindows()) {
				// Make sure all of the tables have been flushed
				trace.info("Flushing tables before update.");
				statement.execute("FLUSH TABLES");
				connection.commit();

				try { Thread.sleep(500); } catch(InterruptedException e) { trace.info(e, e); }
			}

			for (int i = 0; i < queries.length; i++) {
				if (i > 0 && CoreUtil.isWindows()) {
					// Make sure all of the tables have been flushed
					trace.info("Flushing tables before next statement.");
					statement.execute("FLUSH TABLES");

					try { Thread.sleep(500); } catch(InterruptedException e) { trace.info(e, e); }
				}
				trace.info(String.format("Executing query '%s'...", queries[i]));
				statement.executeUpdate(queries[i]);
				executed++;
			}
			statement.close();
			connection.commit();
		} finally {
			Database.safeClose(statement, connection);
		}
	}

	/**
	 * Never throws. Any failure is logged and kept in error for the caller to inspect.
	 */
	@Override
	@Nullable
	public Object call() {
		try {
			verifyCheck();
			if(!update()) {
				throw new UnknownDatabase("Update to " + getMajorVersionPostUpdate() + "." + getMinorVersionPostUpdate() + " did not complete");
			}
		} catch(UnknownDatabase e) {
			log.error(e, e);
			error = e;
		} catch(SQLException e) {
			log.error(e, e);
			error = e;
		} catch(Exception e) {
			log.error(e, e);
			error = e;
		}
		return null;
	}

	public String[] getSql() {
		return sql;
	}

	public void setSql(String[] sql) {
		this.sql = sql;
	}

	protected void verifyCheck() throws UnknownDatabase {
		if(!verify()) {
			throw new UnknownDatabase("Need " + getMajorVersionPreUpdate() + "." + getRequiredMinorVersionUpdate());
		}
	}

	/**
	 * Returns -1 until execute has recorded the queries.
	 */
	public long getTotalWork() {
		return getSql() != null ? getSql().length : -1;
	}

	public long getWorkDone() {
		return executed;
	}
}
