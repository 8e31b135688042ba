/*
 * Adds order_date and seven bill_to columns to crystal_pages after boxnumber, and moves the minor
 * version from 8 to 9. The array holds nine elements: the version write followed by eight ALTER
 * statements. The ALTERs must run in the listed order, because each AFTER names the column added
 * just before it.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_08_to_09 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 8;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 9;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // order_date and bill_to_1 are NOT NULL with default '', so existing rows get empty
        // strings there. bill_to_2 to bill_to_7 are nullable with no default, so those rows get
        // NULL. order_date is a VARCHAR(40), not a date type, so it holds whatever text is
        // written, up to 40 characters. The trailing comma after the last element adds no element.
        String[] sql = {
            "UPDATE config SET value=\"9\" WHERE name=\"dbminor\";",
            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `order_date` VARCHAR(40) NOT NULL default '' " +
            "AFTER `boxnumber`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `bill_to_1` VARCHAR(50) NOT NULL default '' " +
            "AFTER `order_date`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `bill_to_2` VARCHAR(50) " +
            "AFTER `bill_to_1`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `bill_to_3` VARCHAR(50) " +
            "AFTER `bill_to_2`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `bill_to_4` VARCHAR(50) " +
            "AFTER `bill_to_3`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `bill_to_5` VARCHAR(50) " +
            "AFTER `bill_to_4`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `bill_to_6` VARCHAR(50) " +
            "AFTER `bill_to_5`",

            "ALTER TABLE `selsavio`.`crystal_pages` " +
            "ADD COLUMN `bill_to_7` VARCHAR(50) " +
            "AFTER `bill_to_6`",
        };

        execute(sql);

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        // Label for this step, which callers may use without checking for null because of the
        // @NotNull annotation.
        return "Adding Report 'Bill To' and 'Order Date' fields...";
    }
}
