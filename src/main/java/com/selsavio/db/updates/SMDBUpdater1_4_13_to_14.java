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
		// DECIMAL(5,3) keeps five total digits, so it gains a decimal place but lowers the largest
		// dimension from 999.99 to 99.999. Existing larger values may not fit.
		String[] sql = {
				
			"ALTER TABLE `selsavio`.`containers` MODIFY COLUMN `width` DECIMAL(5,3), MODIFY COLUMN `height` DECIMAL(5,3), MODIFY COLUMN `length` DECIMAL(5,3)",
			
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
