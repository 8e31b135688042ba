/*
 * Moves the schema from minor version 15 to 16 by redefining the five money columns of orders,
 * subtotal through total, as nullable DECIMAL(10,3).
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_15_to_16 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 15;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 16;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// DECIMAL(10,3) keeps three digits after the point and seven before it, so the largest
		// value is 9,999,999.999. All five columns change in one ALTER TABLE, and the version row
		// is written only after it.
		String[] sql = {
				
			"ALTER TABLE `selsavio`.`orders` " + 
					 "MODIFY COLUMN `subtotal` DECIMAL(10,3) DEFAULT NULL," + 
					 "MODIFY COLUMN `tax` DECIMAL(10,3) DEFAULT NULL," + 
					 "MODIFY COLUMN `shipping` DECIMAL(10,3) DEFAULT NULL," + 
					 "MODIFY COLUMN `billedshipping` DECIMAL(10,3) DEFAULT NULL," + 
					 "MODIFY COLUMN `total` DECIMAL(10,3) DEFAULT NULL;",
			
			"UPDATE config SET value=\"16\" WHERE name=\"dbminor\";",
			
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Increasing container precision...";
	}
	
	
	
	
}
