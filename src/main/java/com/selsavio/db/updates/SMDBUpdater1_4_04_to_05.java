/*
 * Redefines crystal_pages.ship_icon as a nullable MEDIUMBLOB and moves the minor version from 4 to
 * 5.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_04_to_05 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 4;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 5;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // CHANGE repeats the column name, so ship_icon keeps its name and only its type changes.
        // MEDIUMBLOB holds up to 16,777,215 bytes, compared with BLOB's 65,535. DEFAULT NULL
        // allows rows with no image.
        String[] sql = {
                "UPDATE config SET value=\"5\" WHERE name=\"dbminor\";",

                "ALTER TABLE `selsavio`.`crystal_pages` " +
                	"CHANGE `ship_icon` `ship_icon` MEDIUMBLOB DEFAULT NULL;"
           };

        execute(sql);

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Increasing logo storage size...";
    }
}
