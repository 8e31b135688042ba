/*
 * Changes box_custom_fields.value to MEDIUMTEXT with an explicit latin1 character set and
 * latin1_swedish_ci collation, and moves the minor version from 2 to 3. The version write and the
 * ALTER are joined into one array element.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_02_to_03 extends SMDBUpdater1_4_X {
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
        // MEDIUMTEXT raises the limit on a value from TEXT's 65,535 bytes to 16,777,215 bytes.
        String[] sql = {
                "UPDATE config SET value=\"3\" WHERE name=\"dbminor\";" +
                "ALTER TABLE `selsavio`.`box_custom_fields` " +
                "MODIFY COLUMN `value` MEDIUMTEXT CHARACTER SET latin1 COLLATE latin1_swedish_ci NOT NULL DEFAULT '';"
           };

        execute(sql);

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Creating table...";
    }
}
