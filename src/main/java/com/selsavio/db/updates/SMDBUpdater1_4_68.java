/*
 * Drops the totalweight column from orders, discarding its values, then writes the minor version
 * from getMinorVersionPostUpdate into the dbminor config row. getRequiredMinorVersionUpdate ties
 * this step to minor version 68.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.68 <>updated</>:</b>
 *            <br>- Removed weight column from the orders table
 *            	          
 *   
 */
public class SMDBUpdater1_4_68 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 68;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"ALTER TABLE `orders` DROP `totalweight`;",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Reducing database size...";
	}
}
