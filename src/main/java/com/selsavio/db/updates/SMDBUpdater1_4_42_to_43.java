/*
 * Moves the schema from minor version 42 to 43 by adding an adship_adimage mediumblob column to
 * crystal_pages after box_named_custom_4, then setting dbminor to 43.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_42_to_43 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 42;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 43;
	}

	/**
	 * The column has no NOT NULL constraint and no default, so existing rows get NULL.
	 */
	@NotNull String[] sql = {
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `adship_adimage` mediumblob AFTER `box_named_custom_4`;\n",
			"update config set value=\"43\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Enabling additional form images...";
	}
}
