/*
 * Moves the schema from minor version 32 to 33 by adding nullable scheduleb_commodity_code and
 * export_type_code columns to items and prodid_data, then setting dbminor to 33.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_32_to_33 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 32;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 33;
    }

    /**
     * scheduleb_commodity_code goes after preference_criteria_code, which puts it between that
     * column and producer_info_code from the previous step. export_type_code then follows it. Both
     * default to NULL.
     */
    @NotNull
    String[] sql = {
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `scheduleb_commodity_code` VARCHAR(10) DEFAULT NULL AFTER `preference_criteria_code`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `scheduleb_commodity_code` VARCHAR(10) DEFAULT NULL AFTER `preference_criteria_code`;",
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `export_type_code` VARCHAR(1) DEFAULT NULL AFTER `scheduleb_commodity_code`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `export_type_code` VARCHAR(1) DEFAULT NULL AFTER `scheduleb_commodity_code`;",
            "update config set value=\"33\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Adding items and products fields neccessary for SED form...";
    }

}
