/*
 * Empties crystal_items and crystal_pages, then adds a foreign key from crystal_items.crystalid to
 * crystal_pages.internalid that cascades on update and delete. The post-update minor version is
 * then recorded.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.72 <>updated</>:</b>
 *            <br>- Updating crystal reports tables
 *            	          
 *   
 */
public class SMDBUpdater1_4_72 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 72;
	}

	/**
	 * Both tables are cleared before the constraint is added, so no stored item can point at a
	 * missing page when the key is created.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"DELETE FROM crystal_items;\n",
        		"DELETE FROM crystal_pages;\n",
        		"ALTER TABLE `crystal_items` ADD CONSTRAINT `crystal_pages_ibfk_1` FOREIGN KEY (`crystalid`) REFERENCES `crystal_pages` (`internalid`) ON UPDATE CASCADE ON DELETE CASCADE;\n",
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
