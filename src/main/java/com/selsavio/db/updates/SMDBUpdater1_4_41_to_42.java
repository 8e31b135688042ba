/*
 * Moves the schema from minor version 41 to 42 by adding a printed_at DATETIME to orders after
 * archived, then setting dbminor to 42.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_41_to_42 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 41;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 42;
	}

	/**
	 * printed_at defaults to NULL, so existing orders start without a print date.
	 */
	@NotNull String[] sql = {
			"ALTER TABLE `selsavio`.`orders` ADD COLUMN `printed_at` DATETIME DEFAULT NULL AFTER `archived`;",
			"update config set value=\"42\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding print date support...";
	}
}
