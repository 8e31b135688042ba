/*
 * Moves the schema from minor version 16 to 17 by adding unique indexes on orders.id, on boxes
 * over (trueid, boxnumber) and on addresses over (trueid, type).
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_16_to_17 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 16;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 17;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// The index named id on orders is dropped before index_id is created over the same column.
		// Creating a unique index fails when existing rows already hold duplicates, so each
		// statement depends on the current data.
		String[] sql = { 
			"ALTER TABLE `selsavio`.`orders` DROP INDEX id;",
			"CREATE UNIQUE INDEX index_id ON `selsavio`.`orders`(id);",
			"CREATE UNIQUE INDEX true_box_number_index ON `selsavio`.`boxes`(trueid,boxnumber);",
			"CREATE UNIQUE INDEX address_type_index ON `selsavio`.`addresses`(trueid,type);",
			"UPDATE config SET value=\"17\" WHERE name=\"dbminor\";"
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Adding integrity checks...";
	}
	
	
	
	
}
