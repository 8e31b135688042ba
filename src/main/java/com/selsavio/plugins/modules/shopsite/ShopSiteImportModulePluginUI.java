/*
 * Provides the menus for the ShopSite module. It builds the stores menu for this module without
 * its update entry, and it offers menu items only when the module has at least one account.
 */
package com.selsavio.plugins.modules.shopsite;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class ShopSiteImportModulePluginUI extends PluginUI {

  public ShopSiteImportModulePluginUI(@NotNull ShopSiteImportModule plugin) {
    super(plugin);
  }

  @Override
  public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
    return new StoresMenu(parent, (ShopSiteImportModule)plugin).withoutUpdate().getMenu();
  }

  @Override
  public PluginMenu[] getMenuItems() {
    // Adds a single entry, placed in the stores menu and bound to this module.
    return new PluginMenu[] { new PluginMenu(PluginMenu.STORES_MENU, (ShopSiteImportModule)plugin) };
  }

  @Override
  public boolean hasMenuItems() {
    return plugin.hasAccount();
  }
}
