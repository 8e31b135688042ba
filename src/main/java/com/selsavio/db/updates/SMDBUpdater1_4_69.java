/*
 * Replaces the fk_orders_rev foreign key on orders_rev with one that cascades. Deleting an order
 * now removes its revision row, and changing an order's trueid renumbers that row. The post-update
 * minor version is then recorded in config.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.69 <>updated</>:</b>
 *            <br>- Added cascade on delete and update to Order's revisions table foreign key
 *            	          
 *   
 */
public class SMDBUpdater1_4_69 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 69;
	}

	/**
	 * The old constraint is dropped before the new one is added because the new definition reuses
	 * the name fk_orders_rev.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"ALTER TABLE `orders_rev` DROP FOREIGN KEY `fk_orders_rev`;",
        		"ALTER TABLE `orders_rev` ADD CONSTRAINT `fk_orders_rev` FOREIGN KEY (`trueid`) REFERENCES `orders` (`trueid`) ON DELETE CASCADE ON UPDATE CASCADE;",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Improving database integrity checks...";
	}
}
