/*
 * Converts a list of statuses to and from the comma-separated code string stored under
 * NeweggAccount.READY_TO_SHIP_ORDER_STATUSES.
 */
package com.selsavio.plugins.modules.newegg;

import com.selsavio.cordage.config.ModuleConfiguration;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class NeweggOrderStatusList extends ArrayList<NeweggOrderStatus> {

    private static final Logger trace = Logger.getLogger("trace");

    /**
     * Writes the argument, not this list, as codes each followed by a comma. For example,
     * [UNSHIPPED, PARTIALLY_SHIPPED] becomes "0,1,".
     */
    public void setValue(ModuleConfiguration settings, NeweggOrderStatusList value) {

        StringBuilder sbStatuses = new StringBuilder();
        for (NeweggOrderStatus status : value) {
            sbStatuses.append(status.value).append(',');
        }

        trace.info("Saving Statuses:" + sbStatuses.toString());

        settings.setValue(NeweggAccount.READY_TO_SHIP_ORDER_STATUSES, sbStatuses.toString());
    }

    /**
     * Always returns a new list. When no setting is stored, the list is empty.
     */
    public NeweggOrderStatusList getValue(ModuleConfiguration settings) {
        NeweggOrderStatusList neweggStatuses = new NeweggOrderStatusList();
        String values = settings.get(NeweggAccount.READY_TO_SHIP_ORDER_STATUSES);
        if (values != null) {
            // StringUtils.split drops empty tokens, so the trailing comma written by setValue adds
            // nothing: "0,1," gives ["0","1"].
            String[] statuses = StringUtils.split(values, ',');
            for (String status : statuses) {
                trace.info("Retrieving Status:" + status);
                trace.info("Retrieving Newegg Status:" + NeweggOrderStatus.getByValue(status));
                // Unknown codes are skipped, and known codes keep their stored order.
                if (NeweggOrderStatus.getByValue(status) != null) neweggStatuses.add(NeweggOrderStatus.getByValue(status));
            }
        }
        return neweggStatuses;
    }

}
