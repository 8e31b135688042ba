/*
 * Moves the schema from minor version 18 to 19 by adding a residential BOOLEAN column to
 * addresses, placed after email.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_18_to_19 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 18;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 19;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// MySQL stores BOOLEAN as TINYINT(1). DEFAULT NULL leaves every existing address with no
		// residential value, which is distinct from both 0 and 1.
		String[] sql = { 
			"ALTER TABLE `selsavio`.`addresses` ADD COLUMN `residential` BOOLEAN DEFAULT NULL AFTER `email`;",
			"UPDATE config SET value=\"19\" WHERE name=\"dbminor\";"
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Enabling address residential flag...";
	}
	
	
	
	
}
