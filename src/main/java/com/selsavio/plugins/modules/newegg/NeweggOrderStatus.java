/*
 * Lists the Newegg order statuses. Each status carries a filter group, a display label and the
 * numeric code used in settings and in requests.
 */
package com.selsavio.plugins.modules.newegg;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum NeweggOrderStatus {

    UNSHIPPED("fulfillment_status", "Unshipped","0"),
    PARTIALLY_SHIPPED("fulfillment_status", "Partially Shipped","1"),
    SHIPPED("fulfillment_status","Shipped","2"),
    INVOICED("financial_status", "Invoiced","3"),
    VOIDED("financial_status", "Void","4");


    /**
     * "fulfillment_status" for the three shipping states; "financial_status" for invoiced and
     * void.
     */
    public String filterName;
    public String name;
    /**
     * The code written to settings by NeweggOrderStatusList and sent once per status by the order
     * download.
     */
    public String value;

    NeweggOrderStatus(String orderName, String name,String value) {
        this.filterName = orderName;
        this.name = name;
        this.value = value;
    }

    @Nullable
    public static NeweggOrderStatus getByValue(@NotNull String value) {
        for (NeweggOrderStatus neweggOrderStatus : NeweggOrderStatus.values()) {
            if (neweggOrderStatus.value.equals(value))
                return neweggOrderStatus;
        }

        return null;
    }

}
