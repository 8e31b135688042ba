/*
 * Moves the schema from minor version 10 to 11 by adding a secondary_label mediumblob column and
 * ten varchar(255) columns to crystal_pages: five order_named_custom_0 to 4 and five
 * box_named_custom_0 to 4. The two version getters return 10 and 11, the same value the first
 * statement writes to the dbminor config row.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_10_to_11 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 10;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 11;
	}

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// Each new column is added by its own ALTER TABLE statement. None has a default or a NOT
		// NULL clause, so existing rows get NULL in every new column.
		String[] sql = {
			"UPDATE config SET value=\"11\" WHERE name=\"dbminor\";",

			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `secondary_label` mediumblob;",
			
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `order_named_custom_0` varchar(255);",
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `order_named_custom_1` varchar(255);",
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `order_named_custom_2` varchar(255);",
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `order_named_custom_3` varchar(255);",
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `order_named_custom_4` varchar(255);",
				
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `box_named_custom_0` varchar(255);",
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `box_named_custom_1` varchar(255);",
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `box_named_custom_2` varchar(255);",
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `box_named_custom_3` varchar(255);",
			"ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `box_named_custom_4` varchar(255);"
		};
		
		this.execute(sql);
		
		// Every path that returns gives true; an error can leave this method only as one of the
		// declared exceptions.
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Extending form support...";
	}
	
	
	
	
}
