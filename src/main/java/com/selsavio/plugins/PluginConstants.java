package com.selsavio.plugins;

/**
 * <p>Constants used in plugins to give the reason for a change of orders.</p>
 */
public class PluginConstants {
	
	/**
	 * Indicates an unknown change happened.
	 */
	public static final int CHANGE_UNKNOWN = 0;
	/**
	 * The user saved orders.
	 */
	public static final int CHANGE_USER_SAVE = 1;
	/**
	 * The user shipped orders.
	 */
	public static final int CHANGE_ORDERS_SHIPPED = 2;
	/**
	 * Orders are changing because of an import.
	 */
	public static final int CHANGE_ORDERS_IMPORTED = 3;
	/**
	 * The user has changed orders somehow, such as
	 * changing the order weight or price.
	 */
	public static final int CHANGE_ORDERS_UPDATED = 4;
}
