/*
 * Adds a nullable char(10) lock_node_id column to orders; its column comment names it as the node
 * holding a soft lock on the order. The post-update minor version is then recorded in the dbminor
 * config row.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.73 <>updated</>:</b>
 *            <br>- Soft order lock for multi node operation
 *            	          
 *   
 */
public class SMDBUpdater1_4_73 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 73;
	}

	/**
	 * Existing orders get the default NULL, meaning no node holds a lock on them.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"ALTER TABLE `orders` ADD COLUMN `lock_node_id` char(10) DEFAULT NULL COMMENT 'Node which obtained soft lock on the order.'",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Enabling network soft lock for orders...";
	}
}
