/*
 * Moves the schema from minor version 29 to 30 by adding to orders a nullable unsigned BIGINT
 * futureshiptime after shiptime, then setting dbminor to 30.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_29_to_30 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 29;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 30;
    }

    /**
     * Existing orders end up with NULL in futureshiptime, because the column defaults to NULL and
     * no statement fills it.
     */
    @NotNull
    String[] sql = {
            "ALTER TABLE `selsavio`.`orders` ADD COLUMN `futureshiptime` BIGINT UNSIGNED DEFAULT NULL AFTER `shiptime`;",
            "update config set value=\"30\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Adding future ship date support...";
    }

}
