/*
 * Adds declared_value and general_description to box_options and a res_indicator flag to orders,
 * taking the minor version from 2 to 3. Unlike the 1 to 2 step, this one writes the dbminor row
 * before the three ALTER statements.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_3_02_to_03 extends SMDBUpdater1_3_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 2;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 3;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Each AFTER clause places the new column next to an existing one. general_description
        // goes after declared_value, so the statement that adds declared_value must run first.
        execute(new String[] {
                "UPDATE config SET value=\"3\" WHERE name=\"dbminor\";",
                "ALTER TABLE `selsavio`.`box_options` ADD COLUMN `declared_value` DOUBLE AFTER `confirmation_type`;" ,
                "ALTER TABLE `selsavio`.`box_options` ADD COLUMN `general_description` VARCHAR(255) AFTER `declared_value`;",
                "ALTER TABLE `selsavio`.`orders` ADD COLUMN res_indicator TINYINT(1) NOT NULL DEFAULT 0 AFTER shiptype;"
        });

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Adding columns...";
    }
}
