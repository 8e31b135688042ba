/*
 * Moves the minor version from 3 to 4 without touching any table: the only statement rewrites the
 * dbminor config row.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_03_to_04 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 3;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 4;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // The "4" written here must match getMinorVersionPostUpdate so the stored version and this
        // class stay in step.
        String[] sql = {
                "UPDATE config SET value=\"4\" WHERE name=\"dbminor\";"
           };

        execute(sql);

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Optimizing table...";
    }
}
