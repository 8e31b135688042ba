/*
 * Moves the schema from minor version 31 to 32 by adding the same seven nullable columns to items
 * and to prodid_data. The statements alternate between the two tables, so both get each column in
 * the same position. dbminor becomes 32 at the end.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_31_to_32 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 31;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 32;
    }

    /**
     * Each ADD COLUMN names, in its AFTER clause, the column added just before it for that table.
     * The chain starts at origin_country_code from the 30 to 31 step, so the per-table order
     * cannot change: adding commodity_code before joint_production exists makes the ALTER fail.
     * The two date columns are signed BIGINT, unlike the unsigned futureshiptime in orders. Every
     * new column defaults to NULL, so existing rows carry no values.
     */
    @NotNull
    String[] sql = {
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `joint_production` BOOL DEFAULT NULL AFTER `origin_country_code`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `joint_production` BOOL DEFAULT NULL AFTER `origin_country_code`;",
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `commodity_code` VARCHAR(15) DEFAULT NULL AFTER `joint_production`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `commodity_code` VARCHAR(15) DEFAULT NULL AFTER `joint_production`;",
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `netcost_code` VARCHAR(2) DEFAULT NULL AFTER `commodity_code`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `netcost_code` VARCHAR(2) DEFAULT NULL AFTER `commodity_code`;",
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `netcost_begin_date` BIGINT DEFAULT NULL AFTER `netcost_code`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `netcost_begin_date` BIGINT DEFAULT NULL AFTER `netcost_code`;",
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `netcost_end_date` BIGINT DEFAULT NULL AFTER `netcost_begin_date`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `netcost_end_date` BIGINT DEFAULT NULL AFTER `netcost_begin_date`;",
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `preference_criteria_code` VARCHAR(1) DEFAULT NULL AFTER `netcost_end_date`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `preference_criteria_code` VARCHAR(1) DEFAULT NULL AFTER `netcost_end_date`;",
            "ALTER TABLE `selsavio`.`items` ADD COLUMN `producer_info_code` VARCHAR(5) DEFAULT NULL AFTER `preference_criteria_code`;",
            "ALTER TABLE `selsavio`.`prodid_data` ADD COLUMN `producer_info_code` VARCHAR(5) DEFAULT NULL AFTER `preference_criteria_code`;",
            "update config set value=\"32\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Adding items and products fields...";
    }

}
