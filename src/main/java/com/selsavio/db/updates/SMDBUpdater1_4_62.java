/*
 * Adds a nullable bigint external id column to orders with a unique index on it, and then records
 * the new dbminor.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Enables ReadyCloud integration.
 */
public class SMDBUpdater1_4_62 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 62;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// A MySQL unique index still allows many NULLs. Existing orders, which are all NULL after
		// the ALTER, therefore do not clash; only two equal non-null ids are rejected.
		execute(
			"ALTER TABLE `orders` ADD COLUMN `readycloud_id` bigint DEFAULT NULL COMMENT 'The id of this order in ReadyCloud.'",
			"CREATE UNIQUE INDEX orders_readycloud_id_idx ON orders(readycloud_id)",
			"UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
		);

		return true;
	}

	@Override
	public @NotNull String getWorkTask() {
		return "Enabling ReadyCloud integration...";
	}
}
