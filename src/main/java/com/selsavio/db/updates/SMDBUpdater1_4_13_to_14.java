package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Moves the schema from minor version 13 to 14.
 */
public class SMDBUpdater1_4_13_to_14 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 13;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 14;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// DECIMAL(6,3) adds a total digit, so it gains a decimal place and keeps the largest
		// dimension range, from 999.99 to 999.999. Existing values still fit.
		String[] sql = {
				
			"ALTER TABLE `selsavio`.`containers` MODIFY COLUMN `width` DECIMAL(6,3), MODIFY COLUMN `height` DECIMAL(6,3), MODIFY COLUMN `length` DECIMAL(6,3)",
			
			"UPDATE config SET value=\"14\" WHERE name=\"dbminor\";",
			
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Increasing container precision...";
	}
	
	
	
	
}
