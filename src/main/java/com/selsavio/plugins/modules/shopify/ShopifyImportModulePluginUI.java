package com.selsavio.plugins.modules.shopify;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

/**
 * A class for modifying the UI of the module.
 */
public class ShopifyImportModulePluginUI extends PluginUI {

	/**
	 * @param plugin the plugin to modify the UI of.
	 */
	public ShopifyImportModulePluginUI(@NotNull ShopifyImportModule plugin) {
		super(plugin);
	}

	@Override
	public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
		// Builds the shared store menu for this module; the ad menus are not used.
		return new StoresMenu(parent, (ShopifyImportModule) plugin).getMenu();
	}

	@Override
	public PluginMenu[] getMenuItems() {
		return new PluginMenu[] {
			new PluginMenu(PluginMenu.STORES_MENU, (ShopifyImportModule) plugin)
		};
	}
	
	@Override
	public boolean hasMenuItems() {
		// Menu items appear only once at least one account exists.
		return plugin.hasAccount();
	}
}
