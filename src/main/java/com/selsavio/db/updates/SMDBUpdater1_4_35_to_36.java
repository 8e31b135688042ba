/*
 * Moves the schema from minor version 35 to 36 by dividing every stored weight in boxes, items and
 * prodid_data by 10000, then setting dbminor to 36.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_35_to_36 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 35;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 36;
    }

    /**
     * A stored 25000 becomes 2.5, and NULL weights stay NULL. Running the three divisions a second
     * time would divide again, so only the dbminor value marks them as done.
     */
    @NotNull
    String[] sql = {
            "UPDATE `selsavio`.`boxes` set weight = weight / 10000.0;",
            "UPDATE `selsavio`.`items` set unitweight = unitweight / 10000.0;",
            "UPDATE `selsavio`.`prodid_data` set weight = weight / 10000.0;",
            
            "update config set value=\"36\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Converting weight values to grams...";
    }

}
