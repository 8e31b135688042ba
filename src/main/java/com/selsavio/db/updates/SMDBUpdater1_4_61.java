/*
 * Adds a nullable, ten-character node_id column to orders, which is NULL for existing rows, and
 * then records the new dbminor.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_61 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 61;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// The ALTER has no IF NOT EXISTS guard, so running this step against an orders table that
		// already has node_id fails.
		execute(
			"ALTER TABLE `orders` ADD COLUMN `node_id` char(10) DEFAULT NULL COMMENT 'Last node to modify the order.'",
			"UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
		);

		return true;
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Enabling order networking...";
	}
}
