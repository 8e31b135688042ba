/*
 * Supplies EndiciaShipperInspectorManager as the inspector manager for a given Endicia shipper.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.endicia.EndiciaInspectorManagerFactory;
import com.selsavio.cordage.endicia.EndiciaShipper;
import com.selsavio.cordage.plugins.ShipperInspectorManager;

import org.jetbrains.annotations.NotNull;

public class Rs7EndiciaInspectorManagerFactory extends EndiciaInspectorManagerFactory {
    @NotNull
    public ShipperInspectorManager makeShipperInspectorManager(@NotNull EndiciaShipper endiciaShipper) {
        return new EndiciaShipperInspectorManager(endiciaShipper);
    }
}
