package com.selsavio.cordage.plugins;

import com.selsavio.plugins.PluginMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user interface a plugin offers to the host program: menu items and actions on the selected
 * orders.
 */
public interface PluginUIManager {

	/**
	 * Whether the plugin offers menu items; getMenuItems is called only when it does.
	 */
	boolean hasMenuItems();

	/**
	 * The plugin's menu items.
	 */
	@NotNull
	PluginMenu[] getMenuItems();

	/**
	 * A menu item the host shows to draw the user's attention to this plugin, or null for none.
	 */
	@Nullable
	<T extends IMenuDescriptor> T getBlatantAdMenuItem();

	/**
	 * Sends the state of the selected orders back to the plugin's service.
	 */
	void updateSelectedOrders();

	/**
	 * Voids the shipments of the selected orders with the plugin's service.
	 */
	void voidSelectedShipments();
}
