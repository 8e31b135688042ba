package com.selsavio.upsonline;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.cordage.upsonline.UPSOnlineShipModule;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.ShippingModuleUI;

import org.jetbrains.annotations.NotNull;

/**
 * The user interface of the UPS module for an order: its per-order options depend on whether the
 * order ships with SurePost, with Mail Innovations or with another UPS service.
 */
public class UPSOnlineShipModuleUIProvider extends ShippingModuleUI {

	public UPSOnlineShipModuleUIProvider(@NotNull UPSOnlineShipModule module) {
		// The module is not kept. The rules are a fresh ShippingModuleRules.
		super(new ShippingModuleRules());
	}

	@NotNull
	@Override
	public OrderInspectorRow[] getPerOrderOptions(@NotNull Order order) {
		String shipType = OrderService.getEffectiveShipType(order).toString("");
		// SurePost is tested first, so a ship type naming both services gets the SurePost rows.
		// Any other text, the empty string included, gets the general UPS rows.
		if (shipType.contains("SurePost")) {
			return UPSConfigPerOrderRows.getUPSSurePostRows();
		}
		if (shipType.contains("Mail Innovations")) {
			return UPSConfigPerOrderRows.getMailInnovationsRows();
		}
		return UPSConfigPerOrderRows.getRows();
	}
}
