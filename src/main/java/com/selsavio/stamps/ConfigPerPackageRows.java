/*
 * Supplies two package-level inspector rows for the Stamps module, each keeping the
 * StampsShipModule given to its constructor. The delivery confirmation row takes its choices from
 * the order box service for the current box, and asks the module for that box's current
 * confirmation. The package type row shows its own label and asks the module for the package types
 * of the current order.
 */
package com.selsavio.stamps;

import com.selsavio.cordage.data.inspector.OrderInspectorBoxRowPackageType;
import com.selsavio.cordage.data.inspector.OrderInspectorRowBoxDeliveryConfirmation;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.CoreOrderBoxService;

import org.jetbrains.annotations.NotNull;

public class ConfigPerPackageRows {
    // Per-package inspector options for Stamps: delivery confirmation and
    // package type.
    public static class OrderInspectorBoxRowDeliveryConfirmationStamps extends OrderInspectorRowBoxDeliveryConfirmation {
        /**
         * Module queried for the box's current delivery confirmation.
         */
        private final StampsShipModule stampsShipModule;

        public OrderInspectorBoxRowDeliveryConfirmationStamps(StampsShipModule stampsShipModule) {
            this.stampsShipModule = stampsShipModule;
        }

        public String[] getDropDownChoices() {
            // allow the delivery confirmation choices
            // provided by the shipvia module attached to
            // the order
            final OrderBox order = getBox();
            // Without a box the drop-down still gets one entry, so only NOT_SET is offered.
            if (order == null)
                return new String[] { DeliveryConfirmationType.NOT_SET.toString() };
            return CoreUtil.toString(CoreOrderBoxService.getDeliveryConfirmationTypes(order));
        }

        public Object getValue() {
            // An empty string stands for no value when either the order or the box is missing, so
            // the module is never asked about a null box.
            if (getOrder() == null || getBox() == null)
                return "";
            return stampsShipModule.getDeliveryConfirmation(getBox()).toString();
        }
    }

    public static class OrderInspectorBoxRowPackageTypeStamps extends OrderInspectorBoxRowPackageType {
        private final StampsShipModule stampsShipModule;

        public OrderInspectorBoxRowPackageTypeStamps(StampsShipModule stampsShipModule) {
            this.stampsShipModule = stampsShipModule;
        }

        public @NotNull String getName() {
            return "USPS Package Type";
        }

        public String[] getDropDownChoices() {
            // Choices depend on the current order, so they are fetched from the module each time
            // the drop-down asks.
            return stampsShipModule.getPackageTypes(getOrder());
        }
    }
}
