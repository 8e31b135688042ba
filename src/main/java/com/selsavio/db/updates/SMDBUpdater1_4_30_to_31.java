/*
 * Moves the schema from minor version 30 to 31 by adding a nullable two-character
 * origin_country_code after url in both items and prodid_data, then setting dbminor to 31.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_30_to_31 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 30;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 31;
    }

    /**
     * Both tables must already have a url column for the AFTER clause. The 31 to 32 step places
     * its first columns after origin_country_code, so this column has to exist before that step
     * runs.
     */
    @NotNull
    String[] sql = {
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `origin_country_code` VARCHAR(2) DEFAULT NULL AFTER `url`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `origin_country_code` VARCHAR(2) DEFAULT NULL AFTER `url`;",
            "update config set value=\"31\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Adding origin country code field to items and products...";
    }

}
