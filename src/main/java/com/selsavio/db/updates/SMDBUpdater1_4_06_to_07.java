/*
 * Moves the minor version from 6 to 7. Five separate ALTER statements each add one nullable
 * VARCHAR(240) column with no default, so existing rows hold NULL in all five. The statements must
 * run in the listed order, because each AFTER names the column the previous statement created.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Step 6 to 7 of the 14 series: adds five custom field columns to selsavio_ups_orders.
 */
public class SMDBUpdater1_4_06_to_07 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 6;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 7;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // The chain starts after Package_Merchandise_Description_for_Package, the last column of
        // the layout created in the 1_3 step from 3 to 4, so the five new columns follow it in
        // order 1 to 5. A trailing comma is allowed in a Java array initializer and adds no sixth
        // element.
        String[] sql = {
            "UPDATE config SET value=\"7\" WHERE name=\"dbminor\";",
            "ALTER TABLE `selsavio`.`selsavio_ups_orders` " +
            "ADD COLUMN `SelsaVio_Custom_Field_1` VARCHAR(240) " +
            "AFTER `Package_Merchandise_Description_for_Package`;",

            "ALTER TABLE `selsavio`.`selsavio_ups_orders` " +
            "ADD COLUMN `SelsaVio_Custom_Field_2` VARCHAR(240) " +
            "AFTER `SelsaVio_Custom_Field_1`;",

            "ALTER TABLE `selsavio`.`selsavio_ups_orders` " +
            "ADD COLUMN `SelsaVio_Custom_Field_3` VARCHAR(240) " +
            "AFTER `SelsaVio_Custom_Field_2`;",

            "ALTER TABLE `selsavio`.`selsavio_ups_orders` " +
            "ADD COLUMN `SelsaVio_Custom_Field_4` VARCHAR(240) " +
            "AFTER `SelsaVio_Custom_Field_3`;",

            "ALTER TABLE `selsavio`.`selsavio_ups_orders` " +
            "ADD COLUMN `SelsaVio_Custom_Field_5` VARCHAR(240) " +
            "AFTER `SelsaVio_Custom_Field_4`;",

        };

        execute(sql);

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Adding WorldShip custom fields...";
    }
}
