/*
 * Moves the schema from minor version 44 to 45 by adding a validated BOOLEAN to addresses after
 * residential, then setting dbminor to 45.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_44_to_45 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 44;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 45;
	}

	/**
	 * Existing addresses get validated = 0. The ALTER and the version update share one array
	 * entry, separated by a semicolon and a newline.
	 */
	@NotNull String[] sql = { "ALTER TABLE `addresses` ADD `validated` BOOLEAN NOT NULL DEFAULT '0' AFTER `residential`;\n"
			+ "update config set value=\"45\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding validated field to addresses...";
	}
}
