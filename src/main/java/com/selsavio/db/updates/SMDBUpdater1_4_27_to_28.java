/*
 * Moves the schema from minor version 27 to 28. The length, width and height columns of boxes and
 * containers become DECIMAL(8,3), every stored value is then multiplied by 254, and dbminor is set
 * to 28.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_27_to_28 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 27;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 28;
    }

    /**
     * The type change comes before the multiplication, so the products keep three decimal places:
     * 1.5 becomes 381.000. DECIMAL(8,3) holds at most 99999.999, so only values up to about 393.7
     * before scaling still fit. NULL dimensions stay NULL.
     */
    @NotNull
    String[] sql = {
            "ALTER TABLE `selsavio`.`boxes`  MODIFY COLUMN `length` DECIMAL(8,3), MODIFY COLUMN `width` DECIMAL(8,3), MODIFY COLUMN `height` DECIMAL(8,3);",
            "ALTER TABLE `selsavio`.`containers`  MODIFY COLUMN `length` DECIMAL(8,3), MODIFY COLUMN `width` DECIMAL(8,3), MODIFY COLUMN `height` DECIMAL(8,3);",
            "update `selsavio`.`boxes` set " +
            " length = length * 254, " +
            " width = width * 254, " +
            " height = height * 254;",
            "update `selsavio`.`containers` set " +
            " length = length * 254, " +
            " width = width * 254, " +
            " height = height * 254;",
            "UPDATE config SET value=\"28\" WHERE name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Adding international length units support...";
    }

}
