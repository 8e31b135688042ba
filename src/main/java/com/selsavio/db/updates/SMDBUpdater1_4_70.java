/*
 * Adds a CHAR(10) node_id column to statistics and indexes it together with collected and with
 * session_start. The post-update minor version is then recorded in config.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;
import com.selsavio.network.NetworkManager;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.70 <>updated</>:</b>
 *            <br>- Added node_id field to statistics collection
 *            	          
 *   
 */
public class SMDBUpdater1_4_70 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 70;
	}

	/**
	 * The value of NetworkManager.getNodeId() is concatenated into the DDL as the column default.
	 * Existing rows and later inserts that omit node_id therefore get the id of the node that ran
	 * this update.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"ALTER TABLE `statistics` ADD `node_id` CHAR(10)  NOT NULL  DEFAULT '"+NetworkManager.getNodeId()+"' AFTER `id`;\n",
        		"ALTER TABLE `statistics` ADD INDEX (`node_id`, `collected`);\n",
        		"ALTER TABLE `statistics` ADD INDEX (`node_id`, `session_start`);\n",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Updating database...";
	}
}
