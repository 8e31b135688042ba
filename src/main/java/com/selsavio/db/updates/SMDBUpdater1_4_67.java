/*
 * Makes code a unique key of prodid_data. It drops the id and unit columns and the primary key,
 * adds a unique index on code, then re-adds id as an auto-increment primary key placed first, and
 * records the post-update minor version in config.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.67 <>updated</>:</b>
 *            <br>- Products code is now a unique index of the products table
 *            	          
 *   
 */
public class SMDBUpdater1_4_67 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 67;
	}

	/**
	 * Because id is dropped and re-added, existing rows receive freshly generated id values. The
	 * unique index also requires that no two stored rows share a code.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"ALTER TABLE `prodid_data` DROP `id`;",
        		"ALTER TABLE `prodid_data` DROP `unit`;",
        		"ALTER TABLE `prodid_data` DROP PRIMARY KEY;",
        		"ALTER TABLE `prodid_data` ADD UNIQUE INDEX (`code`);",
        		"ALTER TABLE `prodid_data` ADD `id` BIGINT(20)  NOT NULL  AUTO_INCREMENT  PRIMARY KEY  FIRST;",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Upgrading products database...";
	}
}
