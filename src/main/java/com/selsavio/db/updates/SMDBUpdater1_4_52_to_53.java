/*
 * Moves the schema from minor version 52 to 53 by adding a hold tinyint to orders after issuemask,
 * then setting dbminor to 53.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_52_to_53 extends SMDBUpdater1_4_X
{

	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 52;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 53;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// hold is NOT NULL with default 0, so every existing order gets 0. The column is placed
		// after issuemask from the 51-to-52 step.
		String[] sql = {
				"ALTER TABLE `selsavio`.`orders` ADD COLUMN `hold` tinyint NOT NULL default 0 AFTER `issuemask`;",
				"update config set value=\"53\" where name=\"dbminor\";" };
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding support for on hold orders...";
	}
}
