package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Changes memory table.
 * <p/>
 * <pre>
 * DROP TABLE `item_weights`;
 * ALTER TABLE selsavio_ups_orders ENGINE = MEMORY;
 * CREATE INDEX shipvia ON orders(shipvia);
 * CREATE INDEX truestatus ON orders(truestatus);
 * UPDATE config SET value="1" WHERE name="dbminor";
 * </pre>
 */
public class SMDBUpdater1_3_00_to_01 extends SMDBUpdater1_3_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        // Only a database at minor version 0 of major 13 is eligible for this step.
        return 0;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 1;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Runs the statements in array order; the dbminor row is set last here, so it only reaches
        // 1 once the drop, engine change and both indexes have been sent.
        execute(new String[]{
                "DROP TABLE `item_weights`;",
                "ALTER TABLE selsavio_ups_orders ENGINE = MEMORY;",
                "CREATE INDEX shipvia ON orders(shipvia);",
                "CREATE INDEX truestatus ON orders(truestatus);",
                "UPDATE config SET value=\"1\" WHERE name=\"dbminor\";"
                });

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Changing database...";
    }
}
