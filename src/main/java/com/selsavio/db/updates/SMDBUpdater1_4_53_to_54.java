/*
 * Moves the schema from minor version 53 to 54 by adding created_at to items and prodid_data,
 * filling it for existing rows, then setting dbminor to 54.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_53_to_54 extends SMDBUpdater1_4_X
{

	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 53;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 54;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// The items fill copies importtime from an order with the same trueid. It must run before
		// the prodid_data fill, which copies items.created_at by code. LIMIT 1 keeps each subquery
		// to a single value, and a row with no match gets NULL.
		String[] sql = {
				"ALTER TABLE `selsavio`.`items` ADD COLUMN `created_at` BIGINT UNSIGNED DEFAULT NULL AFTER `condition_`;\n",
				"ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `created_at` BIGINT UNSIGNED DEFAULT NULL AFTER `condition_`;\n",
				"UPDATE `selsavio`.`items` SET `created_at` = (SELECT `importtime` FROM `selsavio`.`orders` WHERE `items`.`trueid`=`orders`.`trueid` LIMIT 1);\n",
				"UPDATE `selsavio`.`prodid_data` SET `created_at` = (SELECT `created_at` FROM `selsavio`.`items` WHERE `prodid_data`.`code`=`items`.`code` LIMIT 1);\n",
				"update config set value=\"54\" where name=\"dbminor\";" };
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding support for most recent items...";
	}
}
