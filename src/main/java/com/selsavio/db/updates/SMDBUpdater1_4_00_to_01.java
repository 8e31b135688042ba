/*
 * Converts the money and weight columns of boxes and items to DECIMAL and sets the minor version
 * to 1. The dbminor write, the boxes ALTER and the items ALTER are three separate array elements,
 * executed in that order.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_00_to_01 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 0;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 1;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Prices get DECIMAL(15,2) and weights DECIMAL(15,5). With precision 15, a price keeps 13
        // integer digits, so its largest value is 9999999999999.99, while a weight keeps five
        // decimals, such as 0.12345.
        String[] sql = {
                "UPDATE config SET value=\"1\" WHERE name=\"dbminor\"; ",

                "ALTER TABLE `selsavio`.`boxes` " +
                "MODIFY COLUMN `shipcost` DECIMAL(15,2), " +
                "MODIFY COLUMN `weight` DECIMAL(15,5);",

                "ALTER TABLE `selsavio`.`items` " +
                "MODIFY COLUMN `unitPrice` DECIMAL(15,2), " +
                "MODIFY COLUMN `unitweight` DECIMAL(15,5);"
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
