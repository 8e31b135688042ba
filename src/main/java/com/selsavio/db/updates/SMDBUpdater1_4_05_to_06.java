/*
 * Narrows three indexes so each covers trueid alone, runs OPTIMIZE TABLE on the same three tables,
 * and moves the minor version from 5 to 6. Every statement is its own array element. They run in
 * this order: the version write, the three index rebuilds, then the three optimizations.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_05_to_06 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 5;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 6;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Each ALTER drops an index and adds a new one under the same name in one statement. After
        // this, box_custom_fields and box_options have no index that includes boxnumber, so a
        // boxnumber condition is applied to the rows that trueid matches. The OPTIMIZE statements
        // come after the ALTERs, so they act on the rebuilt indexes.
        String[] sql = {
                "UPDATE config SET value=\"6\" WHERE name=\"dbminor\";",

                // reallocate Index
                "ALTER TABLE `selsavio`.`box_custom_fields` " +
                "DROP INDEX `main`, " +
                "ADD INDEX `main`(`trueid`);",

                "ALTER TABLE `selsavio`.`addresses` " +
                "DROP INDEX `trueid`, " +
                "ADD INDEX `trueid`(`trueid`);",

                "ALTER TABLE `selsavio`.`box_options` " +
                "DROP INDEX `boxid_index`, " +
                "ADD INDEX `boxid_index`(`trueid`);",

                // optimize
                "OPTIMIZE TABLE `selsavio`.`box_custom_fields`;",
                "OPTIMIZE TABLE `selsavio`.`addresses`;",
                "OPTIMIZE TABLE `selsavio`.`box_options`;"
           };

        execute(sql);

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Optimizing database...";
    }
}
