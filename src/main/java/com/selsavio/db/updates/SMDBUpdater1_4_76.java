/*
 * Repairs boxes whose tracking number starts with the void prefix twice, then records the
 * post-update minor version.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 *           <b>Updates for version 1.4.76 <>updated</>:</b>
 *            <br>- Fixing double voiding
 *            	          
 *   
 */
public class SMDBUpdater1_4_76 extends SMDBUpdater1_4_X
{
	@Override
	public int getRequiredMinorVersionUpdate()
	{
		return 76;
	}

	/**
	 * MySQL applies single-table SET assignments left to right. REPLACE therefore strips every
	 * "(VOID) " and CONCAT then puts one back. For example, "(VOID) (VOID) 1Z9" becomes "1Z9" and
	 * then "(VOID) 1Z9".
	 */
	@Override
	public boolean update() throws UnknownDatabase, SQLException
	{
		// @formatter:off
        String[] preloaded = new String[] 
        {
        		"UPDATE boxes SET trackingnumber=REPLACE(trackingnumber,\"(VOID) \",\"\"), trackingnumber=CONCAT(\"(VOID) \",trackingnumber)  WHERE trackingnumber like \"(VOID) (VOID)%\"",
        		"UPDATE config SET value=\"" + String.valueOf(getMinorVersionPostUpdate()) + "\" WHERE name=\"dbminor\";"
        };
		// @formatter:on

		execute(preloaded);
		return true;
	}

	@Override
	public @NotNull String getWorkTask()
	{
		return "Checking and correcting tracking numbers...";
	}
}
