package com.selsavio.db;

import java.sql.SQLException;

/**
 * Thrown when the database still lives in the legacy data folder on Windows Vista or later, where
 * that folder is not writable without elevation; the message tells the user where the data has to
 * be moved.
 */
public class LegacyMysqlOnVistaException extends SQLException {
	private static final long serialVersionUID = 1L;

	public LegacyMysqlOnVistaException(String legacyDataDir, String newDataDir) {
		// Both folders are only concatenated into the message, so a null path shows as the text
		// "null" rather than failing.
		super("The database was found in the legacy folder " + legacyDataDir
				+ ", which cannot be used on this version of Windows. Please move the contents of that folder to "
				+ newDataDir + " and start the program again.");
	}
}
