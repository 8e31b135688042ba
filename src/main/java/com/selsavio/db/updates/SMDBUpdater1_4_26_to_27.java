/*
 * Moves the schema from minor version 26 to 27. It widens five custom columns of crystal_pages to
 * TEXT, sets utf8 as the default character set of crystal_pages and crystal_items, and records 27
 * as dbminor in config.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_26_to_27 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 26;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 27;
    }

    /**
     * Columns not named in a MODIFY keep their type. The table-level CHARACTER SET changes only
     * the table default, which columns declared later without their own character set pick up.
     */
    @NotNull
    String[] sql = {
            "ALTER TABLE `selsavio`.`crystal_pages` MODIFY COLUMN `custom_1` TEXT DEFAULT NULL, MODIFY COLUMN `custom_2` TEXT DEFAULT NULL, MODIFY COLUMN `custom_3` TEXT DEFAULT NULL, MODIFY COLUMN `custom_4` TEXT DEFAULT NULL, MODIFY COLUMN `custom_5` TEXT DEFAULT NULL, CHARACTER SET utf8;",
            "ALTER TABLE `selsavio`.`crystal_items` CHARACTER SET utf8;",
            "UPDATE config SET value=\"27\" WHERE name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Increasing max custom field length for forms...";
    }

}
