/*
 * Supplies the USPS postage-shipment warning: the overridden factory method returns a new
 * UspsWarningForPostageShipments on each call, typed as its core base class.
 */
package com.selsavio.usps;

import com.selsavio.cordage.usps.CoreUspsWarningForPostageShipments;
import com.selsavio.cordage.usps.UspsWarningForPostageShipmentsFactory;

import org.jetbrains.annotations.NotNull;

public class RS7UspsWarningForPostageShipmentsFactory extends UspsWarningForPostageShipmentsFactory {
    @NotNull
    @Override
    public CoreUspsWarningForPostageShipments makeUspsWarningForPostageShipments() {
        return new UspsWarningForPostageShipments();
    }
}
