/*
 * Moves the schema from minor version 46 to 47 by adding a nullable weight column to containers
 * after length, then setting dbminor to 47.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_46_to_47 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 46;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 47;
	}

	/**
	 * decimal(15,5) keeps five digits after the point and ten before it, for example
	 * 1234567890.12345.
	 */
	@NotNull String[] sql = { "ALTER TABLE `containers` ADD `weight` decimal(15,5) DEFAULT NULL AFTER `length`;\n"
			+ "update config set value=\"47\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding weight field to containers...";
	}
}
