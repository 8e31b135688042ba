/*
 * Moves the schema from minor version 36 to 37 by dropping the orders index index_id and adding a
 * namespace column, then setting dbminor to 37.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_36_to_37 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 36;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 37;
    }

    /**
     * Dropping the index and adding the column share one ALTER TABLE. Existing orders get
     * namespace '' from the NOT NULL default, and the unique index over (namespace, id) is added
     * by the next step.
     */
    @NotNull
    String[] sql = {
            "ALTER TABLE `selsavio`.`orders` DROP INDEX index_id,ADD COLUMN namespace VARCHAR(255) NOT NULL DEFAULT '' AFTER `trueid`;",
            "update config set value=\"37\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Enabling order namespaces...";
    }

}
