package com.selsavio.cordage.data;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;

import java.util.List;

/**
 * Offers inspector rows of its own for the shipping options of a box, such as a module's insurance
 * fields. Providers are registered with {@link PerPackageOptionProviders}.
 */
public interface PerPackageOptionsProvider {

	/**
	 * @param box a box
	 * @return the rows to show among the box's shipping options, empty if there are none
	 */
	List<OrderInspectorBoxRow> getPerPackageOptionsFor(OrderBox box);
}
