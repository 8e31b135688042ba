/*
 * Moves the schema from minor version 47 to 48 by adding a nullable package_type varchar(35) to
 * containers, then setting dbminor to 48.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_47_to_48 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 47;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 48;
	}

	/**
	 * package_type is placed after weight, so the weight column added in the 46-to-47 step must
	 * already exist.
	 */
	@NotNull String[] sql = { "ALTER TABLE `containers` ADD `package_type` varchar(35) DEFAULT NULL AFTER `weight`;\n"
			+ "update config set value=\"48\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Extending packaging support...";
	}
}
