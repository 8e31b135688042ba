/*
 * Moves the schema from minor version 21 to 22 by switching fourteen tables to the InnoDB storage
 * engine and then recording version 22.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_21_to_22 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 21;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 22;
	}
	
	/**
	 * Unlike earlier steps, the statements are held in an instance field built when the object is
	 * created, and update passes that field unchanged to execute. Changing a table's engine
	 * rebuilds the whole table, so run time grows with the amount of data, as the work text warns.
	 */
	@NotNull
	String[] sql = {
		"ALTER TABLE `selsavio`.`addresses` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`aliases` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`box_custom_fields` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`box_options` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`boxes` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`config` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`containers` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`crystal_items` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`crystal_pages` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`custom_fields` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`items` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`orders` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`prodid_data` ENGINE = InnoDB;",
		"ALTER TABLE `selsavio`.`selsavio_ups_orders` ENGINE = InnoDB;",
		"UPDATE config SET value=\"22\" WHERE name=\"dbminor\";"
	};
	
	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Upgrading database integrity measures. This may take up to an hour...";
	}
	
	
	
	
}
