/*
 * Drops the shiptime column from boxes, then sets the dbminor config row to this updater's
 * post-update minor version.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_81 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 81;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Statements run in array order, so the version row is written after the column change.
        String[] queries = {
                "ALTER TABLE boxes DROP COLUMN shiptime",
                "UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
        };
        execute(queries);
        return true;
    }

    @NotNull
    public String getWorkTask() {
        return "Removing old properties from boxes...";
    }
}
