/*
 * A QueryRunner that takes connections from a Database and forces auto-commit on them, plus a
 * helper that logs a query's rows as JSON.
 */
package com.selsavio.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

public class DatabaseQueryRunner extends QueryRunner {
	
	private static final Logger trace = Logger.getLogger("trace");
	
	private final Database database;
	
	public DatabaseQueryRunner(Database database) {
		this.database = database;
	}

	/**
	 * Takes a connection from the database and switches it to auto-commit.
	 */
	@NotNull
	@Override
	protected Connection prepareConnection() throws SQLException {
		// QueryRunner calls this for methods given no Connection, so each such statement commits
		// on its own.
		Connection c = database.getConnection();
		c.setAutoCommit(true);
		return c;
	}
	
	public void traceQuery(Connection c, String sql, Object... params) throws SQLException {
		
		// Returns before querying when trace logging is off. When it is on, sql executes on c and
		// each row becomes a JSON object printed with two-space indentation.
		if (!trace.isInfoEnabled()) return;
		
		List<Map<String, Object>> r = query(c, sql, new MapListHandler(), params);
		try {
			trace.info(sql + "\n" + new JSONArray(r).toString(2));
		} catch (JSONException e) {
			trace.error("Unable to log result of " + sql, e);
		}
	}

}
