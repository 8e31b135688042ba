/*
 * Drops box_custom_fields if it exists, creates it again empty, and moves the minor version from 1
 * to 2. The DROP and the CREATE are joined into one array element that follows the dbminor write,
 * so any rows held before are discarded.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_01_to_02 extends SMDBUpdater1_4_X {
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 1;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 2;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Each row stores one named value for one box: a name of up to 64 characters and a TEXT
        // value. A box can have many rows, because `main` over (trueid, boxnumber) is a plain
        // index and internalid is the only unique key.
        String[] sql = {
                "UPDATE config SET value=\"2\" WHERE name=\"dbminor\"; ",

                "DROP TABLE IF EXISTS `selsavio`.`box_custom_fields`;" +
                "CREATE TABLE  `selsavio`.`box_custom_fields` (" +
                  "`internalid` int(10) unsigned NOT NULL auto_increment," +
                  "`trueid` int(25) unsigned NOT NULL default '0'," +
                  "`boxnumber` mediumint(10) unsigned NOT NULL default '0'," +
                  "`name` varchar(64) NOT NULL default ''," +
                  "`value` text NOT NULL," +
                  "PRIMARY KEY  (`internalid`)," +
                  "KEY `main` (`trueid`,`boxnumber`)" +
                ") ENGINE=MyISAM DEFAULT CHARSET=latin1;"
           };

        execute(sql);

        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        return "Creating table...";
    }
}
