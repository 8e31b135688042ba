/*
 * Drops selsavio_ups_orders and creates it again as a HEAP table, then moves the minor version
 * from 3 to 4. update hands execute one array element that joins three statements: the dbminor
 * write, the DROP and the CREATE. Any rows the old table held are lost, because nothing copies
 * them into the new one. Each statement ends with its own semicolon, and that separator is all
 * that splits them inside the joined text.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Step 3 to 4 of the 13 series: rebuilds selsavio_ups_orders with a fixed column layout.
 */
public class SMDBUpdater1_3_03_to_04 extends SMDBUpdater1_3_X {
    /**
     * Works as a pair with getMinorVersionPostUpdate: 3 is the starting minor version, and the 4
     * returned there matches the value written to dbminor.
     */
    @Override
    public int getRequiredMinorVersionUpdate() {
        return 3;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 4;
    }

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        // The columns come in four groups by prefix: Shipment_Info_, Ship_To_, Ship_From_ and
        // Package_. Yes/no options are char(1) defaulting to 'N'. Quantities are stored as short
        // text, not numbers. For example, Package_Weight allows 5 characters such as "150.5", the
        // dimensions allow 3 such as "120", and Number_of_Packages defaults to '1'. The primary
        // key is Package_Reference_5, declared BINARY NOT NULL default '', so keys compare byte
        // for byte and a second row with an empty reference collides with the first. The column
        // named Primary_Key is not the key. HEAP stores rows in memory only, so they are lost when
        // the server restarts.
        execute(new String[]{
                "UPDATE config SET value=\"4\" WHERE name=\"dbminor\";" +
                        "DROP TABLE `selsavio`.`selsavio_ups_orders`;"+
                        "CREATE TABLE  `selsavio`.`selsavio_ups_orders` (" +
                        "`Primary_Key` bigint(20) unsigned NOT NULL default '0'," +
                        "`Shipment_Info_Void_Indicator` char(1) NOT NULL default 'N'," +
                        "`Shipment_Info_Service_Type` varchar(22) NOT NULL default 'Ground'," +
                        "`Shipment_Info_Billing_Option` varchar(20) NOT NULL default 'Prepaid'," +
                        "`Shipment_Info_Handling_Charge_Option` char(1) NOT NULL default 'N'," +
                        "`Shipment_Info_Handling_Charge_Type` varchar(10) default NULL," +
                        "`Shipment_Info_Handling_Charge_Flat_Rate` varchar(8) default NULL," +
                        "`Shipment_Info_Handling_Charge_Percentage` varchar(6) default NULL," +
                        "`Shipment_Info_Return_Service_Option` char(1) NOT NULL default 'N'," +
                        "`Shipment_Info_Return_Service_Type` varchar(50) default NULL," +
                        "`Shipment_Info_Recipient_Email_Address` varchar(50) default NULL," +
                        "`Shipment_Info_Failed_Email_Address` varchar(50) default NULL," +
                        "`Shipment_Info_Saturday_Delivery_Option` char(1) NOT NULL default 'N'," +
                        "`Shipment_Info_Saturday_Pickup_Option` char(1) NOT NULL default 'N'," +
                        "`Shipment_Info_International_Special_Commodities_Option` char(1) NOT NULL default 'N'," +
                        "`Shipment_Info_Description_of_Goods` varchar(50) default NULL," +
                        "`Shipment_Info_Documents_Only_Indicator` char(1) NOT NULL default 'N'," +
                        "`Shipment_Info_Special_Instructions_for_Shipment` varchar(69) default NULL," +
                        "`Shipment_Info_Shipper_Number` varchar(6) default NULL," +
                        "`Shipment_Info_Number_of_Packages` varchar(4) NOT NULL default '1'," +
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
                        "`Package_Package_Type` varchar(35) NOT NULL default 'Package'," +
                        "`Package_Weight` varchar(5) default NULL," +
                        "`Package_Oversize_Indicator` varchar(10) NOT NULL default 'None'," +
                        "`Package_Reference_1` varchar(35) default NULL," +
                        "`Package_Reference_2` varchar(35) default NULL," +
                        "`Package_Reference_3` varchar(35) default NULL," +
                        "`Package_Reference_4` varchar(35) NOT NULL default ''," +
                        "`Package_Reference_5` varchar(35) BINARY NOT NULL default ''," +
                        "`Package_Additional_Handling_Option` char(1) NOT NULL default 'N'," +
                        "`Package_Shipper_Release_Option` char(1) NOT NULL default 'N'," +
                        "`Package_COD_Option` char(1) NOT NULL default 'N'," +
                        "`Package_COD_Amount` varchar(9) default NULL," +
                        "`Package_Cashiers_Check_Money_Order_Only` char(1) NOT NULL default 'N'," +
                        "`Package_Add_Shipping_Charges_to_COD` char(1) NOT NULL default 'N'," +
                        "`Package_Declared_Value_Option` char(1) NOT NULL default 'N'," +
                        "`Package_Declared_Value_Amount` varchar(5) default NULL," +
                        "`Package_Delivery_Confirmation_Option` char(1) NOT NULL default 'N'," +
                        "`Package_Delivery_Confirmation_Signature_Required` char(1) NOT NULL default 'N'," +
                        "`Package_Delivery_Confirmation_Adult_Signature_Required` char(1) NOT NULL default 'N'," +
                        "`Package_Hazardous_Materials_Option` char(1) NOT NULL default 'N'," +
                        "`Package_Length` char(3) default NULL," +
                        "`Package_Width` char(3) default NULL," +
                        "`Package_Height` char(3) default NULL," +
                        "`Package_Merchandise_Description_for_Package` varchar(35) default NULL,"+
                        "PRIMARY KEY  (`Package_Reference_5`)" +
                        ") " +
                        "ENGINE=HEAP DEFAULT CHARSET=latin1;"
        });
        // Always returns true. Any failure reaches the caller as a SQLException or UnknownDatabase
        // from execute, never as false.
        return true;
    }

    @NotNull
    @Override
    public String getWorkTask() {
        // Because of the @NotNull annotation, callers may use this label without checking for
        // null.
        return "Altering table...";
    }
}
