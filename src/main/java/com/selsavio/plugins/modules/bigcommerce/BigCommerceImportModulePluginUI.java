/*
 * Supplies the BigCommerce module's menus, a stores menu for that module's accounts in both the
 * built SWT menu and the plugin menu list.
 */
package com.selsavio.plugins.modules.bigcommerce;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class BigCommerceImportModulePluginUI extends PluginUI {

    public BigCommerceImportModulePluginUI(@NotNull BigCommerceImportModule plugin) {
        super(plugin);
    }

    @Override
    public Menu buildMenu(final Menu parent, final ArrayList<MenuDescriptor> adMenus) {
        return new StoresMenu(parent, (BigCommerceImportModule) plugin).getMenu();
    }

    @Override
    public PluginMenu[] getMenuItems() {
        return new PluginMenu[]{new PluginMenu(PluginMenu.STORES_MENU, (BigCommerceImportModule) plugin)};
    }

    @Override
    public boolean hasMenuItems() {
        // Menu items are offered only once the module has an account.
        return plugin.hasAccount();
    }
}
