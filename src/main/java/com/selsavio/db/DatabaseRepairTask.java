/*
 * Configures the inherited all-tables task with a per-table action and a failure handler.
 */
package com.selsavio.db;

import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.util.gui.SStandardDialog;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Runs REPAIR TABLE on each table in the selsavio schema.
 */
public class DatabaseRepairTask extends DatabaseAllTablesTask {
	
	private static Logger log = Logger.getLogger(DatabaseRepairTask.class);
	private static Logger trace = Logger.getLogger("trace");

	public DatabaseRepairTask(String name) {
		super(name);
		
		// Each call updates the task's progress text, then runs the statement through the shared
		// query runner with the table name backtick-quoted inside the selsavio schema.
		setTableRunnable(new TableRunnable() {
			@Override
			public void run(Connection c, String tableName) throws SQLException {
				setWorkTask("Repairing " + tableName + "...");
				trace.info("Repairing " + tableName + "...");
				Database.getQueryRunner().update(c, "REPAIR TABLE `selsavio`.`" + tableName + "`");
			}
		});
		
		// Failures are logged with their stack trace and shown to the user as one generic message.
		setExceptionHandler(new ExceptionHandler() {
			@Override
			public void handleException(Throwable e) {
				log.error(e, e);
				SStandardDialog.displayErrorDialog("Unable to repair database.", false);
			}
		});
	}
}
