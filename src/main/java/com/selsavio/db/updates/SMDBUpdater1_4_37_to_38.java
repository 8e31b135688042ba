/*
 * Moves the schema from minor version 37 to 38 by adding a unique index over orders (namespace,
 * id) and setting dbminor to 38.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_37_to_38 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 37;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 38;
    }

    /**
     * The index allows each id once per namespace: ('a', 5) and ('b', 5) can coexist, while two
     * orders at ('', 5) make the index creation fail. orders is named without the selsavio schema,
     * so it resolves against the connection's current database.
     */
    @NotNull
    String[] sql = {
            "CREATE UNIQUE INDEX index_namespace_id ON orders (namespace, id);",
            "update config set value=\"38\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Enabling order namespaces...";
    }

}
