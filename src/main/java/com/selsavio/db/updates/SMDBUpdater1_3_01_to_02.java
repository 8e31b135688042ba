/*
 * Creates the box_options table and seeds it with one row for each row in boxes, then sets the
 * stored minor version to 2. update runs three statements in order through the inherited execute.
 * The CREATE has to run before the INSERT ... SELECT that fills the table. The dbminor write comes
 * last.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_3_01_to_02 extends SMDBUpdater1_3_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        // Works as a pair with getMinorVersionPostUpdate: this step goes from 1 to 2, and the 2
        // matches the value that update writes into the dbminor config row.
        return 1;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 2;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Seeded rows set only trueid and boxnumber, so every other column takes its declared
        // default: the cod flags and confirmation_type start at 0 and cod_amount starts at NULL.
        // IF NOT EXISTS lets the CREATE succeed when the table already exists, and the INSERT then
        // still adds one row per box.
        execute(new String[]{
                "CREATE TABLE IF NOT EXISTS `selsavio`.`box_options` (" +
                        "`internalid` int(10) unsigned NOT NULL auto_increment," +
                        "`cod` tinyint(1) NOT NULL default '0',`cod_co` tinyint(1) NOT NULL default '0'," +
                        "`cod_add_sh` tinyint(1) NOT NULL default '0',`cod_amount` double default NULL," +
                        "`shipper_release` tinyint(1) NOT NULL default '0',`confirmation_type` tinyint(2) NOT NULL default '0'," +
                        "`trueid` int(25) unsigned NOT NULL default '0',`boxnumber` mediumint(10) unsigned NOT NULL default '0'," +
                        "PRIMARY KEY  (`internalid`),KEY `boxid_index` (`trueid`,`boxnumber`)" +
                        ") ENGINE=MyISAM DEFAULT CHARSET=latin1;",
                "INSERT INTO box_options(trueid, boxnumber) SELECT boxes.trueid, boxes.boxnumber FROM boxes;",
                "UPDATE config SET value=\"2\" WHERE name=\"dbminor\";"
                });

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Adding table...";
    }
}
