/*
 * Adds a ship_discount column to crystal_pages, grants the crystal account at localhost SELECT on
 * crystal_pages and crystal_items, and moves the minor version from 4 to 5. All four statements
 * are joined into a single array element.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_3_04_to_05 extends SMDBUpdater1_3_X {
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
        // ship_discount is declared NOT NULL DEFAULT '0', so existing rows get the text '0', not
        // NULL. It is a VARCHAR(10), so a discount is held as text of at most 10 characters.
        String sql[] = {
                "UPDATE config SET value=\"5\" WHERE name=\"dbminor\"; " +
                        "ALTER TABLE `selsavio`.`crystal_pages` ADD COLUMN `ship_discount` VARCHAR(10) NOT NULL DEFAULT '0'" +
                        "AFTER `ship_tax`;" +
                        "GRANT SELECT ON selsavio.crystal_pages TO 'crystal'@'localhost';" +
                        "GRANT SELECT ON selsavio.crystal_items TO 'crystal'@'localhost';"
        };

        execute(sql);
        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Altering table...";
    }
}
