/*
 * Moves the schema from minor version 51 to 52 by adding an issuemask tinyint to orders after
 * printed_at, then setting dbminor to 52.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_51_to_52 extends SMDBUpdater1_4_X
{

	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 51;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 52;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// The array is built inside update rather than held as a field. issuemask defaults to 0,
		// and printed_at must already exist from the 41-to-42 step.
		String[] sql = {
				"ALTER TABLE `selsavio`.`orders` ADD COLUMN `issuemask` tinyint NOT NULL default 0 AFTER `printed_at`;",
				"update config set value=\"52\" where name=\"dbminor\";" };
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding support for incomplete orders...";
	}
}
