/*
 * Adds a nullable char(24) unique_id column to orders, whose column comment calls it the order's
 * universal id, and a unique index on it. The post-update minor version is then recorded.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.77 <>updated</>:</b>
 *            <br>- Added order networking id for linked orders functionality
 *            	          
 *   
 */
public class SMDBUpdater1_4_77 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 77;
	}

	/**
	 * Existing rows all start as NULL, and a MySQL unique index allows any number of NULLs, so the
	 * index builds at once. Any non-null value may appear only once.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"ALTER TABLE `orders` ADD COLUMN `unique_id` char(24) DEFAULT NULL COMMENT 'The unique id of this order in the universe.'",
        		"CREATE UNIQUE INDEX orders_unique_id_idx ON orders(unique_id)",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Adding linked orders support...";
	}
}
