/*
 * Moves the schema from minor version 22 to 23 by widening box_options.cod_amount to a nullable
 * DECIMAL(15,2).
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_22_to_23 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 22;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 23;
	}
	
	/**
	 * DECIMAL(15,2) keeps two decimal places and allows thirteen integer digits, so the largest
	 * value is 9,999,999,999,999.99.
	 */
	@NotNull
	String[] sql = {
		"ALTER TABLE `selsavio`.`box_options` MODIFY COLUMN `cod_amount` DECIMAL(15,2) DEFAULT NULL;",
		"UPDATE config SET value=\"23\" WHERE name=\"dbminor\";"
	};
	
	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Increasing COD amount precision...";
	}
	
	
	
	
}
