/*
 * Supplies the USPS module's inspector rows and tracking window. The constructor hands a new
 * USPSShipModuleRules to the shipping module base. The two option methods build a fresh array of
 * rows on every call, and showTrackingWindow opens a TrackingDialog on the UI thread.
 */
package com.selsavio.usps;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.usps.USPSConfigPerOrderRows;
import com.selsavio.cordage.usps.USPSOrder;
import com.selsavio.cordage.usps.USPSOrderBox;
import com.selsavio.cordage.usps.USPSShipModuleRules;
import com.selsavio.cordage.usps.USPSTrackingInformationProvider;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.plugins.ShippingModuleUI;
import com.selsavio.tracking.TrackingDialog;
import com.selsavio.util.SImageUtil;

import org.jetbrains.annotations.NotNull;

public class USPSShipModuleUI extends ShippingModuleUI {
    public USPSShipModuleUI() {
        super(new USPSShipModuleRules());
    }

    @Override
    @NotNull
    public OrderInspectorRow[] getPerOrderOptions(@NotNull Order order) {
        // Five rows in display order: the order's bypass-address-validation field first, then the
        // address service, flat rate, no-weekend and no-holiday rows.
        return new OrderInspectorRow[] {
                OrderInspectorRow.orderRow(USPSOrder.getEffectiveBypassAddressValidationFieldDescription()),
                new USPSConfigPerOrderRows.OrderInspectorRowAddressService(),
                new USPSConfigPerOrderRows.OrderInspectorRowFlatRate(),
                new USPSConfigPerOrderRows.OrderInspectorRowNoWeekend(),
                new USPSConfigPerOrderRows.OrderInspectorRowNoHoliday()
        };
    }

    @Override
    @NotNull
    public OrderInspectorBoxRow[] getPerPackageOptions(@NotNull Order order) {
        // One per-package row, built from the box confirmation-type field description.
        return new OrderInspectorBoxRow[] {
                OrderInspectorBoxRow.boxRow(USPSOrderBox.getEffectiveConfirmationTypeFieldDescription())
        };
    }

    @Override
    public void showTrackingWindow(String[] trackingNumbers, Long[] orders) {
        // syncExec runs the dialog code on the display thread and blocks the caller until that
        // code returns, so this method can be called from a non-UI thread.
        MainFrame.getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                // The logo is read from the jar on every call, and both arrays are passed to the
                // dialog as given.
                TrackingDialog trackingDialog = new TrackingDialog(
                        MainFrame.getShell(),
                        "NOTICE: USPS authorizes you to use USPS tracking systems solely to track shipments tendered by or for you to USPS for delivery and for no other purpose. Any other use of USPS tracking systems and information is strictly prohibited.",
                        SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/USPSLogo.png"),
                        trackingNumbers,
                        orders,
                        new USPSTrackingInformationProvider()
                );

                trackingDialog.open();
            }
        });
    }
}
