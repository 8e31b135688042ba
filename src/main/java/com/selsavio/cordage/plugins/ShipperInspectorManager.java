package com.selsavio.cordage.plugins;

import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;

/**
 * Gives the carrier-specific rows a shipper shows in the order inspector.
 */
public interface ShipperInspectorManager {

	/**
	 * The rows of options for the whole order.
	 */
	OrderInspectorRow[] getPerOrderOptions();

	/**
	 * The rows of options for each package.
	 */
	OrderInspectorBoxRow[] getPerPackageOptions();
}
