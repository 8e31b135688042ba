/*
 * Moves the schema from minor version 34 to 35. It adds Invoice_Declaration_Statement to
 * selsavio_ups_orders and COD_Currency_Code to selsavio_ups_packages, creates selsavio_ups_goods
 * with each row pointing to a package, grants read access on it to selsavio_ups@localhost, and
 * sets dbminor to 35.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_34_to_35 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        // Version 34 is required because Invoice_Declaration_Statement is placed after
        // SelsaVio_Custom_Field_5, and COD_Currency_Code after COD_Amount. Both columns come from
        // the tables built by the 33 to 34 step.
        return 34;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 35;
    }

    /**
     * The goods table refers to selsavio_ups_packages(Reference_5), so it needs the table created
     * by the previous update.
     */
    @NotNull
    String[] sql = {
            "ALTER TABLE `selsavio`.`selsavio_ups_orders` ADD COLUMN Invoice_Declaration_Statement VARCHAR(255) DEFAULT NULL AFTER `SelsaVio_Custom_Field_5`;",
            "ALTER TABLE `selsavio`.`selsavio_ups_packages` ADD COLUMN `COD_Currency_Code` CHAR(3) DEFAULT NULL AFTER `COD_Amount`;",
            
            "CREATE TABLE  `selsavio`.`selsavio_ups_goods` (" +
            "`Good_Id` bigint(20)  NOT NULL," +
            "`Package_Reference` varchar(35) BINARY NOT NULL default ''," +
            "`Part_Number` varchar(35) NOT NULL," +
            "`Description_Of_Good` varchar(105) default NULL," +
            "`Tariff_Code` varchar(15) default NULL," +
            "`Territory_Of_Origin` char(3) default NULL," +
            "`Invoice_Units` char(4) default NULL," +
            "`Invoice_Unit_Of_Measure` char(3) NOT NULL default 'PC'," +
            "`Invoice_SED_Unit_Price` char(19) default NULL," +
            "`Currency_Code` char(3) default NULL," +
            "`Invoice_Currency_Code` char(3) default NULL," +
            "`Invoice_Net_Weight` char(17) default NULL," +
            "PRIMARY KEY  (`Good_Id`), "+
            "FOREIGN KEY (`Package_Reference`) REFERENCES selsavio_ups_packages(Reference_5)" +
            ") ENGINE = InnoDB;",
            
            "GRANT SELECT ON `selsavio`.`selsavio_ups_goods` TO selsavio_ups@localhost;",
            
            "update config set value=\"35\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Package_Reference copies the varchar(35) BINARY type of Reference_5, so the foreign key
        // compares references byte for byte. A goods row with Package_Reference 'abc' attaches
        // only to a package whose Reference_5 is exactly 'abc'. Good_Id is signed and has no
        // default, so every insert must supply it.
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Extending goods layer...";
    }
}
