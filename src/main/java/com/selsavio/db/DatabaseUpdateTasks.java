/*
 * Bundles the path finder with the main update task, which reads the path through this object, and
 * holds the user's backup choices. The size queries delegate to DatabaseMySqlLocal.
 */
package com.selsavio.db;

import org.apache.log4j.Logger;

public class DatabaseUpdateTasks {

	private static Logger log = Logger.getLogger(DatabaseUpdateTasks.class);

	public DatabaseUpdatePathFinder pathFinderTask;
	public DatabaseUpdateMain mainTask;
	
	protected String backupPath;
	/**
	 * Defaults to true. It is package-private, so classes in this package can read it directly.
	 */
	boolean shouldBackup = true;

	public DatabaseUpdateTasks() {
		pathFinderTask = new DatabaseUpdatePathFinder();
		mainTask = new DatabaseUpdateMain(this);
	}
	
	public long getDatabaseSize() {
		return DatabaseMySqlLocal.getDatabaseSize();
	}
	
	public long getSpaceAvailable() {
		return DatabaseMySqlLocal.getSpaceAvailable();
	}

	public void setBackupLocation(String backupPath) {
		this.backupPath = backupPath;
	}

	public void setShouldBackup(boolean b) {
		this.shouldBackup = b;
	}

	public boolean isShouldBackup() {
		return shouldBackup;
	}
}
