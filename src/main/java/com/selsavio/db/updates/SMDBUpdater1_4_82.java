/*
 * Rebuilds the orders unique index on unique_id so uniqueness is checked per namespace over
 * (unique_id, namespace), then writes the new dbminor value.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_82 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 82;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Drop and add sit in one ALTER statement, so the index name is reused for the new column
        // pair.
        String[] queries = {
                "ALTER TABLE `orders`\n" +
                "\tDROP INDEX `orders_unique_id_idx`,\n" +
                "\tADD UNIQUE INDEX `orders_unique_id_idx` (`unique_id`, `namespace`);",
                "UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
        };
        execute(queries);
        return true;
    }

    @NotNull
    public String getWorkTask() {
        return "Fixing order namespace support..";
    }
}
