/*
 * Moves the schema from minor version 11 to 12 by giving boxes a containerid column and its own
 * length, width and height, and by creating a containers table that holds named container sizes.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_11_to_12 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 11;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 12;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// The four boxes columns are added in one ALTER, each placed AFTER the one before, so the
		// order becomes weight, containerid, length, width, height. DECIMAL(5,2) holds values up
		// to 999.99, and UNSIGNED rules out negatives on boxes but not on containers. The dbminor
		// row is updated last, after both schema changes.
		String[] sql = {
				
			"ALTER TABLE `selsavio`.`boxes` "
				+ "ADD COLUMN `containerid` MEDIUMINT UNSIGNED AFTER `weight`,"
				+ "ADD COLUMN `length` DECIMAL(5,2) UNSIGNED AFTER `containerid`,"
				+ "ADD COLUMN `width` DECIMAL(5,2) UNSIGNED AFTER `length`,"
				+ "ADD COLUMN `height` DECIMAL(5,2) UNSIGNED AFTER `width`;",
			
			"CREATE TABLE `selsavio`.`containers` ("
				+ "\t\t  `containerid` INTEGER UNSIGNED NOT NULL AUTO_INCREMENT,"
				+ "\t\t  `name` VARCHAR(200) NOT NULL,"
				+ "\t\t  `description` VARCHAR(255),"
				+ "\t\t  `width` DECIMAL(5,2),"
				+ "\t\t  `height` DECIMAL(5,2),"
				+ "\t\t  `length` DECIMAL(5,2),"
				+ "\t\t  PRIMARY KEY (`containerid`)) ENGINE = MyISAM CHARACTER SET utf8 COLLATE utf8_general_ci;",
			
			"UPDATE config SET value=\"12\" WHERE name=\"dbminor\";",
		};
	
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Adding container support...";
	}
	
}
