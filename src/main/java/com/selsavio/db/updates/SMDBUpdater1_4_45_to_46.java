/*
 * Moves the schema from minor version 45 to 46 by dropping the trueid index from boxes, then
 * setting dbminor to 46.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_45_to_46 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 45;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 46;
	}

	/**
	 * Both statements share one array entry, and the index drop comes before the version update
	 * within it.
	 */
	@NotNull String[] sql = { "ALTER TABLE `boxes` DROP INDEX `trueid`;\n"
			+ "update config set value=\"46\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Database indexes maintenance...";
	}
}
