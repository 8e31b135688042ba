/*
 * Adds a nullable store_id column to orders, placed after source, and moves dbminor straight from
 * 63 to 65.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_63 extends SMDBUpdater1_4_X {
	@Override
	public int getRequiredMinorVersionUpdate() {
		return 63;
	}

	/**
	 * Returns 65 rather than 64. This step therefore records 65, which is the version
	 * SMDBUpdater1_4_65 requires.
	 */
	@Override
	public int getMinorVersionPostUpdate() {
		return 65;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		execute(
			"ALTER TABLE `orders` ADD COLUMN `store_id` varchar(255) DEFAULT NULL COMMENT 'The store id from which order was imported' AFTER `source`",
			"UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
		);
		return true;
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Adding multiple stores support...";
	}
}
