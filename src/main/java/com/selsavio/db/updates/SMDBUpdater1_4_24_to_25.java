/*
 * Moves the schema from minor version 24 to 25 by declaring the BIGINT id columns of eight tables
 * AUTO_INCREMENT and bringing the custom_fields ids to BIGINT as well.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_24_to_25 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 24;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 25;
	}
	
	/**
	 * MODIFY rewrites the whole column definition, so the BIGINT types from the previous step are
	 * stated again together with AUTO_INCREMENT. MySQL allows AUTO_INCREMENT only on an indexed
	 * column, so each statement relies on its column already being a key. On orders the counter
	 * goes on trueid, not on internalid.
	 */
	@NotNull
	String[] sql = {
		"ALTER TABLE `selsavio`.`addresses` MODIFY COLUMN `internalid` BIGINT(20) NOT NULL AUTO_INCREMENT;",
		"ALTER TABLE `selsavio`.`aliases` MODIFY COLUMN `internalid` BIGINT(20) NOT NULL AUTO_INCREMENT;",
		"ALTER TABLE `selsavio`.`box_custom_fields` MODIFY COLUMN `internalid` BIGINT(20) NOT NULL AUTO_INCREMENT;",
		"ALTER TABLE `selsavio`.`box_options` MODIFY COLUMN `internalid` BIGINT(20) NOT NULL AUTO_INCREMENT;",
		"ALTER TABLE `selsavio`.`boxes` MODIFY COLUMN `internalid` BIGINT(20) NOT NULL AUTO_INCREMENT;",
		"ALTER TABLE `selsavio`.`custom_fields` MODIFY COLUMN `internalid` BIGINT AUTO_INCREMENT, MODIFY COLUMN `trueid` BIGINT NOT NULL;",
		"ALTER TABLE `selsavio`.`items` MODIFY COLUMN `internalid` BIGINT(20) NOT NULL AUTO_INCREMENT;",
		"ALTER TABLE `selsavio`.`orders` MODIFY COLUMN `trueid` BIGINT(20) NOT NULL AUTO_INCREMENT;",
		"UPDATE config SET value=\"25\" WHERE name=\"dbminor\";"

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
