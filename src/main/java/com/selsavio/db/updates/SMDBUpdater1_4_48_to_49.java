/*
 * Moves the schema from minor version 48 to 49. It replaces the single-column shipvia and
 * truestatus indexes on orders with four composite indexes that each lead with namespace, then
 * sets dbminor to 49.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_48_to_49 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 48;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 49;
	}

	/**
	 * Because each new index starts with namespace, a lookup must filter on namespace to use it.
	 * For example, a query on namespace and numid together can use idx_numid.
	 */
	@NotNull String[] sql = { "ALTER TABLE `orders` \tDROP INDEX shipvia,\n\tDROP INDEX truestatus,\n\t"
			+ "ADD INDEX `idx_shipvia` (`namespace`, `shipvia`),\n\t" + "ADD INDEX `idx_numid` (`namespace`, `numid`),\n\t"
			+ "ADD INDEX `idx_shiptype` (`namespace`, `shiptype`),\n   "
			+ "ADD INDEX `idx_status` (`namespace`,`truestatus`);\n"
			+ "update config set value=\"49\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Optimizing sorting. This update only runs once but might take up to 20 minutes.";
	}
}
