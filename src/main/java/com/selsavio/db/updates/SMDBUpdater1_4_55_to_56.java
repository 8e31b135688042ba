/*
 * Moves a MySQL schema from minor version 55 to 56 by re-declaring the text columns of many tables
 * with the utf8 character set, then writing 56 into the dbminor row of the config table. The two
 * version getters give the step's start and end points, 55 in and 56 out, and these must agree
 * with the literal in the final SQL statement. The update method hands one array of statements to
 * the inherited execute method. The version-bump UPDATE is the last array entry, placed after
 * every ALTER statement. getWorkTask supplies a fixed label for the work being done.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps no fields of its own; all of its behaviour comes from the four overridden methods and the
 * execute helper inherited from SMDBUpdater1_4_X. A later step would follow the same shape, with
 * its required version equal to the 56 this one reports as its post-update version.
 */
public class SMDBUpdater1_4_55_to_56 extends SMDBUpdater1_4_X {

    /**
     * Reports the minor version this step starts from. Together with getMinorVersionPostUpdate it
     * describes a step of exactly one version, 55 to 56. It returns a constant and does not query
     * the database.
     */
    @Override
    public int getRequiredMinorVersionUpdate( ) {
        // 55 must stay one below the 56 returned by getMinorVersionPostUpdate and written by the
        // final UPDATE in update. Changing only one of these three values would make the stored
        // version disagree with the range this step claims.
        return 55;
    }

    /**
     * getMinorVersionPostUpdate
     *
     * Returns the minor version after this execution
     *
     * @return int
     */
    @Override
    public int getMinorVersionPostUpdate( ) {
        // Must match the "56" string that update writes to config where name is dbminor. For
        // example, if this were raised to 57 but the SQL still wrote "56", the method would report
        // 57 while the config row held 56.
        return 56;
    }

    @Override
    public boolean update( ) throws UnknownDatabase, SQLException {

        // Alter default character set of table to UTF-8. This sets
        // default collation to utf8_general_ci
        // ------------------------------------------------------------------------------------
        // - Tables and their text columns are converted together so that column character
        //   sets match the table default
        execute( new String[] {
            "ALTER TABLE `addresses` CHARACTER SET = utf8;",
            "ALTER TABLE `addresses` CHANGE `type` `type` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `company` `company` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `nameFirst` `nameFirst` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `nameLast` `nameLast` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `address1` `address1` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `address2` `address2` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `city` `city` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `state` `state` VARCHAR(32)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `zip` `zip` VARCHAR(32)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `country` `country` VARCHAR(32)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `phone` `phone` VARCHAR(32)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `addresses` CHANGE `email` `email` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `aliases` CHARACTER SET = utf8;",
            "ALTER TABLE `aliases` CHANGE `alias` `alias` VARCHAR(60)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `box_custom_fields` CHARACTER SET = utf8;",
            "ALTER TABLE `box_custom_fields` CHANGE `name` `name` VARCHAR(64)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `box_custom_fields` CHANGE `value` `value` MEDIUMTEXT  CHARACTER SET utf8  NULL;",
            "ALTER TABLE `box_custom_fields` CHANGE `lcos_link` `lcos_link` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `box_options` CHARACTER SET = utf8;",
            "ALTER TABLE `box_options` CHANGE `cod_amount_currency` `cod_amount_currency` VARCHAR(3)  CHARACTER SET utf8  NULL",
            "ALTER TABLE `box_options` CHANGE `general_description` `general_description` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `boxes` CHARACTER SET = utf8;",
            "ALTER TABLE `boxes` CHANGE `shiptype` `shiptype` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `boxes` CHANGE `trackingnumber` `trackingnumber` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `boxes` CHANGE `shipcost_currency` `shipcost_currency` VARCHAR(3)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `config` CHARACTER SET = utf8;",
            "ALTER TABLE `config` CHANGE `name` `name` VARCHAR(25)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `config` CHANGE `value` `value` VARCHAR(100)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_items` CHANGE `picklocation` `picklocation` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_items` CHANGE `description` `description` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_items` CHANGE `taxable` `taxable` VARCHAR(16)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_items` CHANGE `itemid` `itemid` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_items` CHANGE `code` `code` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_items` CHANGE `url` `url` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `order_date` `order_date` VARCHAR(40)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `bill_to_1` `bill_to_1` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `bill_to_2` `bill_to_2` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `bill_to_3` `bill_to_3` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `bill_to_4` `bill_to_4` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `bill_to_5` `bill_to_5` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `bill_to_6` `bill_to_6` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `bill_to_7` `bill_to_7` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_from_1` `ship_from_1` VARCHAR(50)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_from_2` `ship_from_2` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_from_3` `ship_from_3` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_from_4` `ship_from_4` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_from_5` `ship_from_5` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_from_6` `ship_from_6` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_from_7` `ship_from_7` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_to_1` `ship_to_1` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_to_2` `ship_to_2` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_to_3` `ship_to_3` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_to_4` `ship_to_4` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_to_5` `ship_to_5` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_to_6` `ship_to_6` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_to_7` `ship_to_7` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_date` `ship_date` VARCHAR(40)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_order_no` `ship_order_no` VARCHAR(40)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_type` `ship_type` VARCHAR(20)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_customer_po` `ship_customer_po` VARCHAR(20)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_total_weight` `ship_total_weight` VARCHAR(10)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_total_packages` `ship_total_packages` CHAR(3)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_terms` `ship_terms` VARCHAR(50)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_tnc` `ship_tnc` TEXT  CHARACTER SET utf8  NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_message` `ship_message` TEXT  CHARACTER SET utf8  NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `ship_subtotal` `ship_subtotal` VARCHAR(10)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_shipping` `ship_shipping` VARCHAR(10)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_tax` `ship_tax` VARCHAR(10)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_discount` `ship_discount` VARCHAR(10)  CHARACTER SET utf8  NOT NULL  DEFAULT '0';",
            "ALTER TABLE `crystal_pages` CHANGE `ship_total` `ship_total` VARCHAR(10)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `crystal_pages` CHANGE `order_named_custom_0` `order_named_custom_0` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `order_named_custom_1` `order_named_custom_1` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `order_named_custom_2` `order_named_custom_2` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `order_named_custom_3` `order_named_custom_3` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `order_named_custom_4` `order_named_custom_4` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `box_named_custom_0` `box_named_custom_0` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `box_named_custom_1` `box_named_custom_1` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `box_named_custom_2` `box_named_custom_2` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `box_named_custom_3` `box_named_custom_3` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `crystal_pages` CHANGE `box_named_custom_4` `box_named_custom_4` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `custom_fields` CHARACTER SET = utf8;",
            "ALTER TABLE `custom_fields` CHANGE `name` `name` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `custom_fields` CHANGE `value` `value` TEXT  CHARACTER SET utf8  NULL;",
            "ALTER TABLE `custom_fields` CHANGE `lcos_link` `lcos_link` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHARACTER SET = utf8;",
            "ALTER TABLE `items` CHANGE `picklocation` `picklocation` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `description` `description` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `taxable` `taxable` VARCHAR(16)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `itemid` `itemid` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `code` `code` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `unitprice_currency` `unitprice_currency` VARCHAR(3)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `url` `url` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `origin_country_code` `origin_country_code` VARCHAR(2)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `commodity_code` `commodity_code` VARCHAR(15)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `netcost_code` `netcost_code` VARCHAR(2)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `preference_criteria_code` `preference_criteria_code` VARCHAR(1)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `scheduleb_commodity_code` `scheduleb_commodity_code` VARCHAR(10)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `export_type_code` `export_type_code` VARCHAR(1)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `producer_info_code` `producer_info_code` VARCHAR(5)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `items` CHANGE `condition_` `condition_` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHARACTER SET = utf8;",
            "ALTER TABLE `orders` CHANGE `namespace` `namespace` VARCHAR(255)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `orders` CHANGE `id` `id` VARCHAR(60)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `orders` CHANGE `source` `source` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHANGE `subtotal_currency` `subtotal_currency` VARCHAR(3)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHANGE `tax_currency` `tax_currency` VARCHAR(3)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHANGE `shipping_currency` `shipping_currency` VARCHAR(3)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHANGE `billedshipping_currency` `billedshipping_currency` VARCHAR(3)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHANGE `total_currency` `total_currency` VARCHAR(3)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHANGE `shipvia` `shipvia` VARCHAR(30)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHANGE `shiptype` `shiptype` VARCHAR(128)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `orders` CHANGE `message` `message` TEXT  CHARACTER SET utf8  NULL;",
            "ALTER TABLE `orders_cnt` CHARACTER SET = utf8;",
            "ALTER TABLE `orders_cnt` CHANGE `namespace` `namespace` VARCHAR(255)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `prodid_data` CHARACTER SET = utf8;",
            "ALTER TABLE `prodid_data` CHANGE `code` `code` VARCHAR(63)  CHARACTER SET utf8  NOT NULL  DEFAULT '';",
            "ALTER TABLE `prodid_data` CHANGE `id` `id` VARCHAR(63)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `unit` `unit` VARCHAR(10)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `price_currency` `price_currency` VARCHAR(3)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `picklocation` `picklocation` VARCHAR(64)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `description` `description` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `url` `url` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `origin_country_code` `origin_country_code` VARCHAR(2)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `commodity_code` `commodity_code` VARCHAR(15)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `netcost_code` `netcost_code` VARCHAR(2)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `preference_criteria_code` `preference_criteria_code` VARCHAR(1)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `scheduleb_commodity_code` `scheduleb_commodity_code` VARCHAR(10)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `export_type_code` `export_type_code` VARCHAR(1)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `producer_info_code` `producer_info_code` VARCHAR(5)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "ALTER TABLE `prodid_data` CHANGE `condition_` `condition_` VARCHAR(255)  CHARACTER SET utf8  NULL  DEFAULT NULL;",
            "UPDATE config SET value=\"56\" WHERE name=\"dbminor\";"
        } );

        // Always true once execute returns normally. Success is signalled by reaching this line,
        // and any failing statement is reported as an exception rather than by a false return.
        // Callers therefore cannot tell from this value how many statements took effect.
        return ( true );
    }

    /**
     * getWorkTask
     *
     * Returns the task that will be performed while running
     *
     * @return String
     */
    @Override @NotNull
    public String getWorkTask( ) {
        // Declared @NotNull, so this must remain a non-null string. It is a fixed label describing
        // the work in progress and does not depend on any database state or on how far update has
        // got.
        return ( "Updating database..." );
    }
}
