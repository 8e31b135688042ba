/*
 * Moves the schema from minor version 40 to 41 by adding a condition_ column to both items and
 * prodid_data, after producer_info_code in each, then setting dbminor to 41.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_40_to_41 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 40;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 41;
	}

	/**
	 * Each ALTER is a separate array entry, and the version update is the final entry.
	 */
	@NotNull String[] sql = {
			"ALTER TABLE `selsavio`.`items` ADD COLUMN `condition_` VARCHAR(255) AFTER `producer_info_code`;\n",
			"ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `condition_` VARCHAR(255) AFTER `producer_info_code`;\n",
			"update config set value=\"41\" where name=\"dbminor\";"
	};

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding condition field support...";
	}
}
