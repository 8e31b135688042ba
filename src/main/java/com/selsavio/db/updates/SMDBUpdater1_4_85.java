/*
 * Redefines the validated column on addresses as BOOLEAN with default 0, then writes this
 * updater's post-update minor version into the dbminor config row.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_85 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 85;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        String[] queries = {
                "ALTER TABLE `addresses` CHANGE COLUMN `validated` `validated` BOOLEAN DEFAULT 0;",
                "UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
        };
        execute(queries);
        return true;
    }

    @NotNull
    public String getWorkTask() {
        return "Updating address validation flag...";
    }
}
