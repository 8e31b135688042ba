/*
 * Moves the schema from minor version 25 to 26 by loosening addresses: trueid becomes a nullable
 * BIGINT, type widens to VARCHAR(64), and the unique index over (trueid, type) is dropped.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_25_to_26 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 25;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 26;
	}
	
	/**
	 * Dropping address_type_index, which the 16-to-17 step created, lets several addresses share
	 * one order and type, or exist with no order at all.
	 */
	@NotNull
	String[] sql = {
		"ALTER TABLE `selsavio`.`addresses`  MODIFY COLUMN `trueid` BIGINT(20), MODIFY COLUMN `type` VARCHAR(64) CHARACTER SET latin1 COLLATE latin1_swedish_ci,  DROP INDEX `address_type_index`;",
		"UPDATE config SET value=\"26\" WHERE name=\"dbminor\";"
	};
	
	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Making order addresess separate from orders...";
	}
	
	
	
	
}
