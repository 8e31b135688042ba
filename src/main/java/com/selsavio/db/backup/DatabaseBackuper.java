/*
 * Zips the local database folder into a single archive as a background task, and also holds the
 * settings the wizard pages edit. The location page writes the path and skip flag and asks
 * isConfiguredCorrectly. The progress page starts the task and polls totalWork and the progress
 * derived from workDone. call() stops a running database, lists the folder, removes any older
 * archive, streams each file into its own zip entry while counting bytes, and restarts the
 * database in finally. I/O failures are logged, shown in an error dialog and reported as
 * Boolean.FALSE instead of being thrown.
 */
package com.selsavio.db.backup;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.db.Database;
import com.selsavio.db.DatabaseMySqlLocal;
import com.selsavio.util.FolderLister;
import com.selsavio.util.Native;

import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;
import de.schlichtherle.io.archive.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DatabaseBackuper extends BackgroundTask {

	private static Logger log = Logger.getLogger(DatabaseBackuper.class);
	private static Logger trace = Logger.getLogger("trace");

	private String backupPath;
	private boolean skipIt;

	public DatabaseBackuper() {
		super("Database Backup Task");

		// A totalWork of -1 marks the size as unknown. MakingBackupWizardPage shows an
		// indeterminate bar until call() sets the real byte total.
		totalWork = -1;
		setDefaultBackupPath();
		setSkipIt(false);
	}

	/**
	 * Assigns a default backup path in the user's documents folder.
	 */
	private void setDefaultBackupPath() {
		setBackupPath(new File(Native.getDocumentsFolder() + "/ReadyShipper Backup.rsdb.zip").getAbsolutePath());
	}

	public String getBackupPath() {
		return backupPath;
	}

	public void setBackupPath(String backupPath) {
		this.backupPath = backupPath;
	}

	public boolean isSkipIt() {
		return skipIt;
	}

	public void setSkipIt(boolean skipIt) {
		this.skipIt = skipIt;
	}

	public Object call() throws Exception {
		// shut down the database if it's running
		boolean isDatabaseRunningInitially = Database.isRunning();
		// The database is only restarted by the finally block if it was running at this point.
		if (isDatabaseRunningInitially) {
			Database.shutdown();
		}

		// get the current database location
		String from = DatabaseMySqlLocal.getDatabasePath().getAbsolutePath();
		String filename = getBackupPath();
		if (filename == null) {
			throw new IllegalStateException("No database backup path specified.");
		}
		// The suffix check is case-sensitive: "C:\backup" becomes "C:\backup.rsdb.zip", and
		// "x.rsdb.zip" is left unchanged.
		if (!filename.endsWith(".rsdb.zip")) {
			filename += ".rsdb.zip";
		}

		// list files in the folder
		FolderLister.FolderListResult sourceFiles = FolderLister.listDir(from);
		trace.info("Backing up " + from + " to " + filename + "... (" + sourceFiles.totalSize + " bytes)");

		try {
			// A failed delete is reported like any other write failure, and the database is
			// restarted by the finally block.
			deleteOldBackupFileIfNeeded(filename);

			// prep the zip file
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filename));

			// initialize the work status
			totalWork = sourceFiles.totalSize;

			// copy the files
			byte[] buf = new byte[4096];
			for (String dbFile : sourceFiles.files) {
				// get the name and the input stream
				String name = dbFile.substring(from.length());
				if (File.separatorChar != '/') {
					name = name.replace(File.separatorChar, '/');
				}
				if (name.startsWith("/")) {
					name = name.substring(1);
				}
				ZipEntry entry = new ZipEntry(name);
				out.putNextEntry(entry);

				FileInputStream in = new FileInputStream(dbFile);

				// read-write
				int l = 0;
				// Each chunk of up to 4096 bytes adds to workDone, so workDone reaches totalWork
				// once every listed file has been read in full.
				while ((l = in.read(buf)) != -1) {
					out.write(buf, 0, l);
					workDone += l;
				}
				in.close();

				// close the current entry
				out.closeEntry();
			}

			// close the output stream
			out.close();
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException. Both paths return
			// FALSE after the finally block has run.
			log.error(e, e);
			Application.getSharedApplication().displayErrorDialog("Database backup failed (" + e + ").", false);
			return Boolean.FALSE;
		} catch (IOException e) {
			log.error(e, e);
			Application.getSharedApplication().displayErrorDialog("Database backup failed failed (" + e + ").", false);
			return Boolean.FALSE;
		} finally {
			// restart database if necessary
			if (isDatabaseRunningInitially) {
				// This runs on success, on a caught failure and on any other exception from the
				// try block.
				Database.restart();
			}
		}

		return Boolean.TRUE;
	}

	private void deleteOldBackupFileIfNeeded(String filename) throws IOException {
		File backupFile = new File(filename);
		// When no file exists at the path, this does nothing.
		if (backupFile.exists()) {
			boolean deletedBackup = backupFile.delete();
			if (!deletedBackup) {
				throw new IOException("Can't delete old backup file " + filename);
			} else {
				trace.info(String.format("Old backup file %s deleted", filename));
			}
		}
	}

	@NotNull
	public String getWorkTask() {
		return "Backing up existing database...";
	}

	public long getDatabaseSize() {
		return DatabaseMySqlLocal.getDatabaseSize();
	}

	/**
	 * Next is allowed when the path is non-empty or the skip box is set. An empty path with skip
	 * unchecked keeps the location page from advancing.
	 */
	public boolean isConfiguredCorrectly() {
		return (getBackupPath().length() > 0) || isSkipIt();
	}
}
