/*
 * Moves the schema from minor version 17 to 18 by redefining crystal_pages.ship_to_1 as a latin1
 * VARCHAR(50) that defaults to NULL.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_17_to_18 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 17;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 18;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// The definition carries no NOT NULL, so MODIFY leaves the column nullable and a page may
		// now lack a first ship-to line.
		String[] sql = { 
			"ALTER TABLE `selsavio`.`crystal_pages` MODIFY COLUMN `ship_to_1` VARCHAR(50) CHARACTER SET latin1 COLLATE latin1_swedish_ci DEFAULT NULL;",
			"UPDATE config SET value=\"18\" WHERE name=\"dbminor\";"
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Enabling forms without a ship to address...";
	}
	
	
	
	
}
