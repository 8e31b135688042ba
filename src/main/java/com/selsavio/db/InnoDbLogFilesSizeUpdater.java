/*
 * Detects InnoDB log files whose size differs from the 32 MB setting and can remove them while the
 * database is stopped. checkOldLogFilesExists stores the files it finds in logFiles, which
 * deleteOldLogsAndEnableNewOptions then deletes, so the check runs before any deletion.
 * DatabaseMySqlLocal uses the same check to choose mysqld options.
 */
package com.selsavio.db;

import com.selsavio.util.SUtility;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class InnoDbLogFilesSizeUpdater {

	private static final Logger trace = Logger.getLogger("trace");
	private static final Logger log = Logger.getLogger(InnoDbLogFilesSizeUpdater.class);

	static public class InnoDbLogFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, @NotNull String name) {
			// String.matches requires the whole name to match, so any name that starts with
			// ib_logfile is accepted.
			return name.matches("ib_logfile.*");
		}
	}

	private final DatabaseMySqlLocal.InstanceLocation instanceLocation;
	private File[] logFiles;

	public InnoDbLogFilesSizeUpdater(DatabaseMySqlLocal.InstanceLocation instanceLocation) {
		this.instanceLocation = instanceLocation;
	}

	public boolean checkOldLogFilesExists() {
		trace.info("Checking old log files...");
		// A missing data folder counts as having no old files.
		if (!instanceLocation.getDataDir().exists()) return false;
		logFiles = findLogFiles(instanceLocation.getDataDir());
		trace.info("Found log files: " + SUtility.join(logFiles, ", "));
		if (logFiles.length == 0) {
			trace.info("No innodb log files found");
			return false;
		}

		// Only the first file is measured, and integer division truncates. A 33.9 MB file gives 33
		// and counts as correct; a 5 MB file gives 5 and counts as old.
		long fileSizeMb = logFiles[0].length() / (1024*1024); // 2^20 = 1024*1024
		if (fileSizeMb >= 30 && fileSizeMb <= 34) { // tolerance for 32: [30, 34]
			trace.info("Innodb log files size is correct (32M). nothing to do.");
			return false;
		} else {
			trace.info(String.format("At least one old log file exists: %s %d", logFiles[0], fileSizeMb));
			return true;
		}
	}

	public void deleteOldLogsAndEnableNewOptions() throws IOException, SQLException {
		if (checkOldLogFilesExists()) {
			// The server is stopped before the files are deleted and restarted afterwards. With no
			// log files present, the check picks the option map that sets the 32 MB log size.
			Database.shutdown();
			deleteLogFiles(logFiles);
			Database.restart();
		}
	}

	/**
	 * Stops at the first file that cannot be deleted and throws IOException; files removed before
	 * it stay removed.
	 */
	private void deleteLogFiles(@NotNull File[] logFiles) throws IOException {
		for (File logFile : logFiles) {
			trace.info("Deleting " + logFile.getAbsolutePath());
			boolean deleted = logFile.delete();
			if (!deleted) {
				log.error(String.format("Unable to delete %s", logFile.getAbsolutePath()));
				throw new IOException(
						String.format("ReadyShipper attempted to delete innodb log files to upgrade to a new innodb logfile size, but was unable to delete file %s. Please try to delete innodb log files manually and restart ReadyShipper.",
								logFile.getAbsolutePath()));
			}
		}
		trace.info("Finished innodb log files deletion");
	}

	private File[] findLogFiles(@NotNull File targetLogFilesDir) {
		trace.info("Finding innodb log files in " + targetLogFilesDir.getAbsolutePath());
		return targetLogFilesDir.listFiles(new InnoDbLogFileFilter());
	}
}
