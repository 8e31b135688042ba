/*
 * Creates the InnoDB table order_relations, keyed by an auto-increment internalid, where each row
 * links a from_unique_id to a to_unique_id with an integer relation_type. It then indexes both id
 * columns and records the post-update minor version.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.78 <>updated</>:</b>
 *            <br>- Added orders relations table for linked orders functionality
 *            	          
 *   
 */
public class SMDBUpdater1_4_78 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 78;
	}

	/**
	 * Dropping first discards any existing relations. from_unique_id has a plain index, so one
	 * order may be the source of many rows. to_unique_id is unique, so a second row naming the
	 * same target is rejected.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"DROP TABLE IF EXISTS order_relations;\n",
        		"CREATE TABLE order_relations (" +
        		"internalid bigint NOT NULL auto_increment,"+
        		" from_unique_id char(24) NOT NULL," + 
        		"   to_unique_id char(24) NOT NULL," + 
        		"  relation_type int," +
        		"PRIMARY KEY (`internalid`)) COMMENT = 'Relations between orders by given unique ids.'\n" + 
        		"ENGINE=InnoDB;\n",
        		"CREATE INDEX order_relations_from_unique_id_idx ON order_relations(from_unique_id)",
        		"CREATE UNIQUE INDEX order_relations_to_unique_id_idx ON order_relations(to_unique_id)",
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
