/*
 * Moves the database from major 13, minor 5 to major 14, minor 0 by rewriting the two version rows
 * of the config table.
 */
package com.selsavio.db.updates;

import com.selsavio.db.SMDBUpdater;
import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Last step of the 13 series: the database at 1.3.5 becomes the first of the 14 series, 1.4.0.
 */
public class SMDBUpdater1_3_05_to_1_4_00 extends SMDBUpdater {
	@Override
	public int getMajorVersionPreUpdate() {
		return 13;
	}

	@Override
	public int getMajorVersionPostUpdate() {
		return 14;
	}

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 5;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 0;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// Only the version records change, so the data is left as it is; the major is written
		// through the string helper and the minor as the number 0.
		execute(
			"UPDATE config SET value=\"" + getMajorVersionPostUpdateString() + "\" WHERE name=\"dbversion\";",
			"UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
		);
		return true;
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Updating database...";
	}
}
