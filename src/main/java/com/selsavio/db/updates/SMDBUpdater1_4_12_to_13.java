/*
 * Moves the schema from minor version 12 to 13 by copying each non-null declared_value from
 * box_options into box_custom_fields as a row named DECLARED_VALUE, dropping the old column, and
 * seeding a Default container.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_12_to_13 extends SMDBUpdater1_4_X {

	@Override
	public int getRequiredMinorVersionUpdate() {
		return 12;
	}

	@Override
	public int getMinorVersionPostUpdate() {
		return 13;
	}
	

	@Override
	public boolean update() throws UnknownDatabase, SQLException {
		// The copy must run before the DROP COLUMN, or the values are gone before they are read.
		// The container insert gives containerid 1 explicitly instead of taking it from the
		// auto-increment counter.
		String[] sql = {
				
			"INSERT INTO box_custom_fields(trueid, name, value) SELECT trueid, \"DECLARED_VALUE\", declared_value FROM box_options WHERE box_options.declared_value IS NOT NULL;",
			"ALTER TABLE `selsavio`.`box_options` DROP COLUMN `declared_value`;",
			"INSERT INTO `containers` VALUES('1','Default','Default Box',NULL,NULL,NULL);",
			"UPDATE config SET value=\"13\" WHERE name=\"dbminor\";",

		};
		
		this.execute(sql);
		
		return true;
	}
	
	@Override
	public @NotNull String getWorkTask() {
		return "Converting declared value...";
	}
	
	
	
	
}
