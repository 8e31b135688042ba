/*
 * Moves the schema from minor version 50 to 51 by making box_options.cod_add_sh a nullable
 * tinyint(1), then setting dbminor to 51.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_50_to_51 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 50;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 51;
	}

	/**
	 * MODIFY restates the whole column definition, and NULL here lets rows hold no value for
	 * cod_add_sh.
	 */
	@NotNull String[] sql = { "ALTER TABLE `box_options` MODIFY cod_add_sh tinyint(1) NULL;\n"
			+ "update config set value=\"51\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Updating box options...";
	}
}
