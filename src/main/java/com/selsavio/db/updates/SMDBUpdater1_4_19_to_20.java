/*
 * Moves the schema from minor version 19 to 20 by copying the order-level res_indicator onto
 * addresses and then dropping that column from orders.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_19_to_20 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 19;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 20;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// Only addresses of type 's' whose order has res_indicator=1 get residential=1, and all
		// other rows keep their value. The copy must come before the DROP, which removes its
		// source.
		String[] sql = { 
			"UPDATE addresses SET residential=1 WHERE type='s' AND trueid IN (SELECT trueid FROM orders WHERE res_indicator=1);",
			"ALTER TABLE `selsavio`.`orders` DROP COLUMN `res_indicator`;",
			"UPDATE config SET value=\"20\" WHERE name=\"dbminor\";"
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Updating 3.0 style residential indicator flags...";
	}
	
	
	
	
}
