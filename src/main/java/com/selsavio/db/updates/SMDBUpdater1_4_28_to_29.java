/*
 * Moves the schema from minor version 28 to 29 by giving monetary columns a three-character
 * companion named after the amount with a _currency suffix. This covers orders, boxes,
 * box_options, items, prodid_data and crystal_items. Each companion sits right after its amount
 * column and gets 'USD' on rows whose amount is not NULL. The single orders.currency column is
 * then dropped, and dbminor becomes 29.
 */
package com.selsavio.db.updates;

import com.selsavio.db.UnknownDatabase;

import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class SMDBUpdater1_4_28_to_29 extends SMDBUpdater1_4_X {

    @Override
    public int getRequiredMinorVersionUpdate() {
        return 28;
    }

    @Override
    public int getMinorVersionPostUpdate() {
        return 29;
    }

    /**
     * Every ADD COLUMN comes before the UPDATE that fills it. A row whose amount is NULL keeps a
     * NULL currency: an order with subtotal 10 and tax NULL ends with subtotal_currency 'USD' and
     * tax_currency NULL. The new columns take the literal 'USD' rather than anything held in
     * orders.currency, and that column is dropped only after all the fills. crystal_items uses the
     * mixed-case name unitPrice in both its ADD and its UPDATE.
     */
    @NotNull
    String[] sql = {
            "alter table `selsavio`.`orders` add column `subtotal_currency` varchar(3) after `subtotal`;",
            "alter table `selsavio`.`orders` add column `tax_currency` varchar(3) after `tax`;",
            "alter table `selsavio`.`orders` add column `shipping_currency` varchar(3) after `shipping`;",
            "alter table `selsavio`.`orders` add column `billedshipping_currency` varchar(3) after `billedshipping`;",
            "alter table `selsavio`.`orders` add column `total_currency` varchar(3) after `total`;",

            "alter table `selsavio`.`boxes` add column `shipcost_currency` varchar(3) after `shipcost`;",

            "alter table `selsavio`.`box_options` add column `cod_amount_currency` varchar(3) after `cod_amount`;",

            "alter table `selsavio`.`items` add column `unitprice_currency` varchar(3) after `unitprice`;",
            "alter table `selsavio`.`prodid_data` add column `price_currency` varchar(3) after `price`;",

            "alter table `selsavio`.`crystal_items` add column `unitPrice_currency` varchar(3) after `unitPrice`;",

            "update `selsavio`.`orders` set subtotal_currency='USD' where subtotal is not null;",
            "update `selsavio`.`orders` set tax_currency='USD' where tax is not null;",
            "update `selsavio`.`orders` set shipping_currency='USD' where shipping is not null;",
            "update `selsavio`.`orders` set billedshipping_currency='USD' where billedshipping is not null;",
            "update `selsavio`.`orders` set total_currency='USD' where total is not null;",

            "update `selsavio`.`boxes` set shipcost_currency='USD' where shipcost is not null;",

            "update `selsavio`.`box_options` set cod_amount_currency='USD' where cod_amount is not null;",

            "update `selsavio`.`items` set unitprice_currency='USD' where unitprice is not null;",
            "update `selsavio`.`prodid_data` set price_currency='USD' where price is not null;",

            "update `selsavio`.`crystal_items` set unitPrice_currency='USD' where unitPrice is not null;",
            
            "alter table `selsavio`.`orders` drop column `currency`",

            "update config set value=\"29\" where name=\"dbminor\";",
    };

    @Override
    public boolean update() throws UnknownDatabase, SQLException {
        execute(sql);
        return true;
    }

    @Override
    public @NotNull String getWorkTask() {
        return "Adding currency support for monetary fields...";
    }

}
