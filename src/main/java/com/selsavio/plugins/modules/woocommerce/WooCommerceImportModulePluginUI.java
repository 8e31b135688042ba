/*
 * Supplies the module's entry under the stores menu, builds it through StoresMenu, and shows it
 * only once the module has an account.
 */
package com.selsavio.plugins.modules.woocommerce;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class WooCommerceImportModulePluginUI extends PluginUI {

    public WooCommerceImportModulePluginUI(@NotNull WooCommerceImportModule plugin) {
        super(plugin);
    }

    @NotNull @Override
    public PluginMenu[] getMenuItems() {
        return new PluginMenu[] {
            new PluginMenu(PluginMenu.STORES_MENU, (WooCommerceImportModule) plugin),
        };
    }

    @Override
    public boolean hasMenuItems() {
        return plugin.hasAccount();
    }

    @Override
    public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
        // adMenus is ignored; the menu comes entirely from StoresMenu for this module.
        return new StoresMenu(parent, (WooCommerceImportModule) plugin).getMenu();
    }
}
