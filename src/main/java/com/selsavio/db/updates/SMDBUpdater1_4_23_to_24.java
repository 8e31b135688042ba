/*
 * Moves the schema from minor version 23 to 24 by turning internalid and trueid into BIGINT across
 * six tables and trueid in orders, and by renaming two columns of items.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_23_to_24 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 23;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 24;
	}
	
	/**
	 * BIGINT is a signed 64-bit integer, which raises the id limit to 9,223,372,036,854,775,807.
	 * On items, CHANGE COLUMN renames box to boxnumber, NOT NULL with a default of 0, and renames
	 * unitPrice to unitprice as DECIMAL(15,2). These MODIFY clauses carry no AUTO_INCREMENT, and
	 * the next step declares it.
	 */
	@NotNull
	String[] sql = {
		"ALTER TABLE `selsavio`.`addresses` MODIFY COLUMN `internalid` BIGINT, MODIFY COLUMN `trueid` BIGINT NOT NULL;",
		"ALTER TABLE `selsavio`.`aliases` MODIFY COLUMN `internalid` BIGINT, MODIFY COLUMN `trueid` BIGINT NOT NULL;",
		"ALTER TABLE `selsavio`.`box_custom_fields` MODIFY COLUMN `internalid` BIGINT, MODIFY COLUMN `trueid` BIGINT NOT NULL;",
		"ALTER TABLE `selsavio`.`box_options` MODIFY COLUMN `internalid` BIGINT, MODIFY COLUMN `trueid` BIGINT NOT NULL;",
		"ALTER TABLE `selsavio`.`boxes` MODIFY COLUMN `internalid` BIGINT, MODIFY COLUMN `trueid` BIGINT NOT NULL;",
		"ALTER TABLE `selsavio`.`items` MODIFY COLUMN `internalid` BIGINT, MODIFY COLUMN `trueid` BIGINT NOT NULL, CHANGE COLUMN `box` `boxnumber` MEDIUMINT(10) NOT NULL DEFAULT 0, CHANGE COLUMN `unitPrice` `unitprice` DECIMAL(15,2) DEFAULT NULL;",
		"ALTER TABLE `selsavio`.`orders` MODIFY COLUMN `trueid` BIGINT;",
		"UPDATE config SET value=\"24\" WHERE name=\"dbminor\";"
	};
	
	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Expanding maximum order capacity...";
	}
	
	
	
	
}
