/*
 * Turns the weight columns of boxes, containers and prodid_data, and items.unitweight, into
 * nullable unsigned DECIMAL(15,5) columns. Any negative value is set to NULL first, and the
 * post-update minor version is recorded last.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.74 <>updated</>:</b>
 *            <br>- Allowing only non-negative number into weight related fields for validation
 *            	          
 *   
 */
public class SMDBUpdater1_4_74 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 74;
	}

	/**
	 * The four UPDATEs run before the ALTERs so that no negative value remains when each column
	 * becomes unsigned. For example, -2.5 becomes NULL. Zero is kept, because only values below 0
	 * are cleared.
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"UPDATE boxes SET weight = NULL WHERE weight < 0;",
        		"UPDATE items SET unitweight = NULL WHERE unitweight < 0;",
        		"UPDATE containers SET weight = NULL WHERE weight < 0;",
        		"UPDATE prodid_data SET weight = NULL WHERE weight < 0;",
        		"ALTER TABLE `boxes` CHANGE `weight` `weight` DECIMAL(15,5)  UNSIGNED  NULL  DEFAULT NULL;\n",
        		"ALTER TABLE `items` CHANGE `unitweight` `unitweight` DECIMAL(15,5)  UNSIGNED  NULL  DEFAULT NULL;\n",
        		"ALTER TABLE `containers` CHANGE `weight` `weight` DECIMAL(15,5)  UNSIGNED  NULL  DEFAULT NULL;\n",
        		"ALTER TABLE `prodid_data` CHANGE `weight` `weight` DECIMAL(15,5)  UNSIGNED  NULL  DEFAULT NULL;\n",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Fixing negative weights...";
	}
}
