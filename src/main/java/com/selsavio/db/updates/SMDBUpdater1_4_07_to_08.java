/*
 * Adds five nullable VARCHAR(255) columns, custom_1 to custom_5, to crystal_pages after
 * ship_label, and moves the minor version from 7 to 8. Each statement is its own array element.
 * Their order matters, because each AFTER names the column added by the statement before it.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_07_to_08 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 7;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 8;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // These ALTER strings end without a semicolon, while the version write has one; each array
        // element holds exactly one statement. None of the new columns has a default or NOT NULL,
        // so existing rows get NULL in all five.
        String[] sql = {
            "UPDATE config SET value=\"8\" WHERE name=\"dbminor\";",
            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `custom_1` VARCHAR(255) " +
            "AFTER `ship_label`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `custom_2` VARCHAR(255) " +
            "AFTER `custom_1`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `custom_3` VARCHAR(255) " +
            "AFTER `custom_2`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `custom_4` VARCHAR(255) " +
            "AFTER `custom_3`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `custom_5` VARCHAR(255) " +
            "AFTER `custom_4`"
        };

        execute(sql);

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Adding Report Custom Fields...";
    }
}
