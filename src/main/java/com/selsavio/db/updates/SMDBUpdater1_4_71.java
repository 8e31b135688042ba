/*
 * Drops the boxnumber_idx index on box_custom_fields and adds unique composite indexes: (trueid,
 * name) on custom_fields and (trueid, boxnumber, name) on box_custom_fields. ANALYZE TABLE then
 * refreshes both tables' key statistics, and the post-update minor version is recorded.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.71 <>updated</>:</b>
 *            <br>- Optimized order load indexes
 *            	          
 *   
 */
public class SMDBUpdater1_4_71 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 71;
	}

	/**
	 * Each unique index needs its column combination to be unique across the rows already stored.
	 * For example, two custom_fields rows for the same trueid with the same name cannot coexist
	 * with trueid_name_idx.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"ALTER TABLE `box_custom_fields` DROP INDEX `boxnumber_idx`;\n",
        		"ALTER TABLE `custom_fields` ADD UNIQUE INDEX `trueid_name_idx` (`trueid`, `name`);\n",
        		"ALTER TABLE `box_custom_fields` ADD UNIQUE INDEX `trueid_boxnumber_name_idx` (`trueid`, `boxnumber`, `name`);\n",        		
        		"ANALYZE TABLE `custom_fields`;\n",
        		"ANALYZE TABLE `box_custom_fields`;\n",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Optimizing order load times...";
	}
}
