/*
 * Moves the schema from minor version 14 to 15 by redefining crystal_pages.ship_tnc as a latin1
 * TEXT column that defaults to NULL.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_14_to_15 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 14;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 15;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// TEXT holds up to 65,535 bytes, and in latin1 that is the same number of characters,
		// because each character takes one byte.
		String[] sql = {
				
			"ALTER TABLE `selsavio`.`crystal_pages` MODIFY COLUMN `ship_tnc` TEXT CHARACTER SET latin1 COLLATE latin1_swedish_ci DEFAULT NULL",
			"UPDATE config SET value=\"15\" WHERE name=\"dbminor\";",
			
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Increasing container precision...";
	}
	
	
	
	
}
