/*
 * Moves the schema from minor version 38 to 39. It creates a statistics table and a per-shipper
 * child table, then writes 39 as the dbminor value in config. update hands the statement array to
 * the inherited execute and returns true, and getWorkTask supplies the progress message.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_38_to_39 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 38;
	}

	@Override
	public int getMinorVersionPostUpdate()
	{
		return 39;
	}

	/**
	 * The statistics table comes first because the foreign key in statistics_shipper references
	 * it, and the config update is the last entry, after both tables. The unique key allows one
	 * row per statistics id, ship_via and ship_type. ON DELETE CASCADE removes the shipper rows
	 * together with their statistics row.
	 */
	@NotNull String[] sql = {
			"CREATE TABLE `selsavio`.`statistics` (\n" + "  `id` BIGINT NOT NULL AUTO_INCREMENT,\n"
					+ "  `collected` BOOLEAN NOT NULL DEFAULT FALSE,\n" + "  `session_start` DATETIME NOT NULL,\n"
					+ "  `session_end` DATETIME,\n" + "  `os` VARCHAR(255) NOT NULL,\n"
					+ "  `program_version` VARCHAR(32) NOT NULL,\n" + "  `data` TEXT NOT NULL,\n"
					+ "  PRIMARY KEY (`id`)\n" + ") ENGINE=InnoDB\n" + "CHARACTER SET utf8;",

			"CREATE TABLE  `selsavio`.`statistics_shipper` (\n"
					+ "  `id` bigint(20) NOT NULL auto_increment,\n"
					+ "  `statistics_id` bigint(20) NOT NULL,\n"
					+ "  `ship_via` varchar(64) NOT NULL,\n" + "  `ship_type` varchar(64) NOT NULL,\n"
					+ "  `count` int(10) unsigned NOT NULL default '0',\n"
					+ "  `ship_cost` decimal(15,2) NOT NULL,\n"
					+ "  `ship_cost_currency` VARCHAR(3),\n"
					+ "  `ship_cost_count` int(10) unsigned NOT NULL default '0',\n"
					+ "  PRIMARY KEY  (`id`),\n"
					+ "  UNIQUE KEY `shipper_idx` (`statistics_id`,`ship_via`,`ship_type`),\n"
					+ "  CONSTRAINT `statistics_fk` FOREIGN KEY (`statistics_id`) REFERENCES `statistics` (`id`) ON DELETE CASCADE ON UPDATE CASCADE\n"
					+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8",

			"update config set value=\"39\" where name=\"dbminor\";" };

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		execute(sql);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Creating new tables...";
	}
}
