/*
 * Makes the readycloud id index unique over (readycloud_id, namespace) instead, so the same id can
 * exist in different namespaces, then writes the new dbminor value.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_84 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 84;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // The old key is dropped and re-added under the same name in one ALTER statement.
        String[] queries = {
                "ALTER TABLE orders DROP KEY `orders_readycloud_id_idx`, ADD UNIQUE KEY `orders_readycloud_id_idx`(`readycloud_id`, `namespace`)",
                "UPDATE config SET value=\"" + getMinorVersionPostUpdate() + "\" WHERE name=\"dbminor\";"
        };
        execute(queries);
        return true;
    }

    @NotNull
    public String getWorkTask() {
        return "Fixing possible Order Import Namespace conflicts...";
    }
}
