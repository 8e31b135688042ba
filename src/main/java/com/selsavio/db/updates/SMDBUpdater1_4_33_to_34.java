/*
 * Moves the schema from minor version 33 to 34. It rebuilds selsavio_ups_orders with a fixed
 * column set, creates selsavio_ups_packages linked to it, grants read access on the packages table
 * to selsavio_ups@localhost, and sets dbminor to 34. Orders are keyed by Primary_Key and packages
 * by Reference_5, and each package row points to its order through Shipment_Id. Most fields are
 * stored as text: yes/no options are char(1) defaulting to 'N', and counts and sizes such as
 * Number_of_Packages, Weight, Length, Width and Height are varchar or char columns.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * The orders table ends with five VARCHAR(240) SelsaVio_Custom_Field columns. The 34 to 35 step
 * uses the last of these as the anchor for its new column.
 */
public class SMDBUpdater1_4_33_to_34 extends SMDBUpdater1_4_X {

    /**
     * The leading DROP TABLE has no IF EXISTS, so selsavio_ups_orders must already exist at minor
     * version 33 or that statement raises an error.
     */
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 33;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        // Equals the value the last statement of sql writes into the dbminor row of config, so the
        // reported version and the stored one agree.
        return 34;
    }

    /**
     * The drop comes first and the same table is then created again, so any rows already in
     * selsavio_ups_orders are lost. selsavio_ups_orders has to exist before selsavio_ups_packages,
     * because the packages foreign key refers to its Primary_Key.
     */
    @NotNull
    String[] sql = {
            "DROP TABLE `selsavio`.`selsavio_ups_orders`;",
            
            "CREATE TABLE  `selsavio`.`selsavio_ups_orders` (" +
            "`Primary_Key` bigint(20) unsigned NOT NULL default '0'," +
            "`Void_Indicator` char(1) NOT NULL default 'N'," +
            "`Service_Type` varchar(22) NOT NULL default 'Ground'," +
            "`Billing_Option` varchar(20) NOT NULL default 'Prepaid'," +
            "`Handling_Charge_Option` char(1) NOT NULL default 'N'," +
            "`Handling_Charge_Type` varchar(10) default NULL," +
            "`Handling_Charge_Flat_Rate` varchar(8) default NULL," +
            "`Handling_Charge_Percentage` varchar(6) default NULL," +
            "`Return_Service_Option` char(1) NOT NULL default 'N'," +
            "`Return_Service_Type` varchar(50) default NULL," +
            "`Recipient_Email_Address` varchar(50) default NULL," +
            "`Failed_Email_Address` varchar(50) default NULL," +
            "`Saturday_Delivery_Option` char(1) NOT NULL default 'N'," +
            "`Saturday_Pickup_Option` char(1) NOT NULL default 'N'," +
            "`International_Special_Commodities_Option` char(1) NOT NULL default 'N'," +
            "`Description_of_Goods` varchar(50) default NULL," +
            "`Documents_Only_Indicator` char(1) NOT NULL default 'N'," +
            "`Special_Instructions_for_Shipment` varchar(69) default NULL," +
            "`Shipper_Number` varchar(6) default NULL," +
            "`Number_of_Packages` varchar(4) NOT NULL default '1'," +
            "`Ship_To_Company_or_Name` varchar(35) NOT NULL default ''," +
            "`Ship_To_Attention` varchar(35) default NULL," +
            "`Ship_To_Street_Address` varchar(35) NOT NULL default ''," +
            "`Ship_To_Room_Floor_Address_2` varchar(35) default NULL," +
            "`Ship_To_Department_Address_3` varchar(35) default NULL," +
            "`Ship_To_Country` varchar(50) default NULL," +
            "`Ship_To_Postal_ZIP_Code` varchar(10) NOT NULL default ''," +
            "`Ship_To_City` varchar(30) default NULL," +
            "`Ship_To_State_Prov` varchar(5) default NULL," +
            "`Ship_To_Telephone` varchar(15) default NULL," +
            "`Ship_To_Email_Address` varchar(50) default NULL," +
            "`Ship_To_Tax_ID_Number` varchar(15) default NULL," +
            "`Ship_To_Receiver_UPS_Account_Number` varchar(10) default NULL," +
            "`Ship_To_Residential_Indicator` char(1) NOT NULL default 'N'," +
            "`Ship_From_Company_or_Name` varchar(35) NOT NULL default ''," +
            "`Ship_From_Attention` varchar(35) default NULL," +
            "`Ship_From_Street_Address` varchar(35) NOT NULL default ''," +
            "`Ship_From_Room_Floor_Address_2` varchar(35) default NULL," +
            "`Ship_From_Department_Address_3` varchar(35) default NULL," +
            "`Ship_From_Country` varchar(50) default NULL," +
            "`Ship_From_Postal_ZIP_Code` varchar(10) NOT NULL default ''," +
            "`Ship_From_City` varchar(30) default NULL," +
            "`Ship_From_State_Prov` varchar(5) default NULL," +
            "`Ship_From_Telephone` varchar(15) default NULL," +
            "`Ship_From_Email_Address` varchar(50) default NULL," +
            "`Ship_From_Tax_ID_Number` varchar(15) default NULL," +
            "`Ship_From_UPS_Account_Number` varchar(10) default NULL," +
            "`Ship_From_Residential_Indicator` char(1) NOT NULL default 'N'," +
            "`SelsaVio_Custom_Field_1` VARCHAR(240)," +
            "`SelsaVio_Custom_Field_2` VARCHAR(240)," +
            "`SelsaVio_Custom_Field_3` VARCHAR(240)," +
            "`SelsaVio_Custom_Field_4` VARCHAR(240)," +
            "`SelsaVio_Custom_Field_5` VARCHAR(240)," +
            "PRIMARY KEY  (`Primary_Key`) " +
            ") ENGINE = InnoDB;",
            
            "CREATE TABLE  `selsavio`.`selsavio_ups_packages` (" +
            "`Shipment_Id` bigint(20) unsigned NOT NULL default '0'," +
            "`Package_Type` varchar(35) NOT NULL default 'Package'," +
            "`Weight` varchar(5) default NULL," +
            "`Oversize_Indicator` varchar(10) NOT NULL default 'None'," +
            "`Reference_1` varchar(35) default NULL," +
            "`Reference_2` varchar(35) default NULL," +
            "`Reference_3` varchar(35) default NULL," +
            "`Reference_4` varchar(35) NOT NULL default ''," +
            "`Reference_5` varchar(35) BINARY NOT NULL default ''," +
            "`Additional_Handling_Option` char(1) NOT NULL default 'N'," +
            "`Shipper_Release_Option` char(1) NOT NULL default 'N'," +
            "`COD_Option` char(1) NOT NULL default 'N'," +
            "`COD_Amount` varchar(9) default NULL," +
            "`Cashiers_Check_Money_Order_Only` char(1) NOT NULL default 'N'," +
            "`Add_Shipping_Charges_to_COD` char(1) NOT NULL default 'N'," +
            "`Declared_Value_Option` char(1) NOT NULL default 'N'," +
            "`Declared_Value_Amount` varchar(5) default NULL," +
            "`Delivery_Confirmation_Option` char(1) NOT NULL default 'N'," +
            "`Delivery_Confirmation_Signature_Required` char(1) NOT NULL default 'N'," +
            "`Delivery_Confirmation_Adult_Signature_Required` char(1) NOT NULL default 'N'," +
            "`Hazardous_Materials_Option` char(1) NOT NULL default 'N'," +
            "`Length` char(3) default NULL," +
            "`Width` char(3) default NULL," +
            "`Height` char(3) default NULL," +
            "`Merchandise_Description_for_Package` varchar(35) default NULL," +
            "PRIMARY KEY  (`Reference_5`), "+
            "FOREIGN KEY (`Shipment_Id`) REFERENCES selsavio_ups_orders(Primary_Key)" +
            ") ENGINE = InnoDB;",
            
            "GRANT SELECT ON `selsavio`.`selsavio_ups_packages` TO selsavio_ups@localhost;",
            
            "update config set value=\"34\" where name=\"dbminor\";",
    };

    /**
     * The packages CREATE TABLE has no IF NOT EXISTS, so selsavio_ups_packages must not exist yet
     * when this step runs.
     */
    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // Shipment_Id defaults to 0, yet the foreign key makes InnoDB reject a package whose
        // Shipment_Id matches no Primary_Key in selsavio_ups_orders, so an order row has to be
        // inserted before its packages. Reference_5 is the primary key, declared BINARY, NOT NULL
        // and defaulting to ''. Keys therefore compare byte for byte ('abc' and 'ABC' are two
        // packages), and at most one package can hold the empty reference.
        execute(sql);
        // Always returns true, so a failure can only reach the caller through the declared
        // SQLException or UnknownDatabase.
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Updating for recent WorldShip module version...";
    }

}
