/*
 * Gives the APC module its inspector rows and rule set: one per-order content type row, one
 * per-package package type row, and the ApcShipModuleRules checks passed to the base class.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.ShippingModuleUI;

import org.jetbrains.annotations.NotNull;

public class ApcShipModuleUIProvider extends ShippingModuleUI {

  private ApcShipModule apcShipModule;

  public ApcShipModuleUIProvider(@NotNull ApcShipModule module) {
    super(new ApcShipModuleRules());
    apcShipModule = module;
  }

  @Override
  @NotNull
  public OrderInspectorRow[] getPerOrderOptions(@NotNull Order order) {
    return new OrderInspectorRow[] {OrderInspectorRow.orderRow(ApcOrder.getContentTypeFieldDescription())};
  }

  @Override
  @NotNull
  public OrderInspectorBoxRow[] getPerPackageOptions(@NotNull Order order) {
    return new OrderInspectorBoxRow[] {new ApcConfigPerPackageRows.PackageType(apcShipModule)};
  }

  @Override
  public void showTrackingWindow(String[] trackingNumbers, Long[] orderIds) {
    // Looks up a plugin by a fixed id and forwards the tracking request to that plugin's UI
    // provider; when no plugin has that id, nothing is shown.
    final ShippingModule usps = (ShippingModule) PluginManager.getPluginById("APC Shipping Module V1");
    if (usps == null) {
      return;
    }
    usps.getShippingModuleUIProvider().showTrackingWindow(trackingNumbers, orderIds);
  }

}
