/*
 * Moves the schema from minor version 9 to 10 by setting the dbminor config row to 10 and
 * redefining crystal_pages.bill_to_1 as a VARCHAR(50) with no NOT NULL clause, so the column
 * accepts NULL.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_09_to_10 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 9;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 10;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// The version row is written first here, while most later steps write it last, after their
		// schema changes.
		String[] sql = {
			"UPDATE config SET value=\"10\" WHERE name=\"dbminor\";",
			"ALTER TABLE `selsavio`.`crystal_pages` MODIFY COLUMN `bill_to_1` VARCHAR(50)"
		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Eliminating Bill To requirement...";
	}
	
	
	
	
}
