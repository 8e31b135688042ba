/*
 * Installs AFTER INSERT and AFTER UPDATE triggers on addresses that bump the orders_rev revision
 * for the row's trueid, then writes the new dbminor value. Each trigger string from
 * generateTriggerFor holds both a DROP TRIGGER IF EXISTS and the CREATE.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_83 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 83;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        String[] queries = {
                generateTriggerFor("addresses", "insert"),
                generateTriggerFor("addresses", "update"),
                "UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
        };
        execute(queries);
        return true;
    }

    @NotNull
    protected static String getOrderUpdateTriggerQuery() {
        return "INSERT INTO orders_rev(trueid, revision) VALUES(new.trueid, 1) ON DUPLICATE KEY UPDATE revision = revision + 1;\n";
    }

    /**
     * The IF skips rows whose trueid is NULL.
     */
    private String generateTriggerFor(String table, String type) {
        String query = "DROP TRIGGER IF EXISTS order_%s_%s;" +
                "CREATE TRIGGER order_%s_%s AFTER %s ON %s\n" +
                "  FOR EACH ROW\n" +
                "    BEGIN\n" +
                "      IF new.trueid IS NOT NULL THEN " +
                SMDBUpdater1_4_83.getOrderUpdateTriggerQuery() +
                "      END IF;" +
                "    END;";
        // Arguments follow the six %s in order; ("addresses", "insert") yields trigger
        // order_addresses_insert AFTER insert ON addresses.
        return String.format(query, table, type, table, type, type, table);
    }

    @NotNull
    public String getWorkTask() {
        return "Fixing addresses table structure...";
    }
}
