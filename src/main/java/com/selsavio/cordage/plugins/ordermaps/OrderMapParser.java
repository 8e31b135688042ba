package com.selsavio.cordage.plugins.ordermaps;

import org.jetbrains.annotations.NotNull;

/**
 * An importer that reads orders through an order map.
 */
public interface OrderMapParser {

	/**
	 * @return the map the orders are read through
	 */
	@NotNull
	OrderMap getMap();
}
