/*
 * Supplies the Newegg module's menus: a single Stores menu entry, built by StoresMenu, shown only
 * once the module has an account.
 */
package com.selsavio.plugins.modules.newegg;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class NeweggImportModulePluginUI extends PluginUI {
    public NeweggImportModulePluginUI(@NotNull NeweggImportModule plugin) {
        super(plugin);
    }

    public Menu buildMenu(final Menu parent, final ArrayList<MenuDescriptor> adMenus) {
        return new StoresMenu(parent, (NeweggImportModule) plugin).getMenu();
    }

    @Override
    public PluginMenu[] getMenuItems() {
        // A single entry under PluginMenu.STORES_MENU, bound to this Newegg module.
        return new PluginMenu[]{
                new PluginMenu(PluginMenu.STORES_MENU, (NeweggImportModule) plugin)
        };
    }

    @Override
    public boolean hasMenuItems() {
        // Menu items are offered only while the plugin has at least one account.
        return plugin.hasAccount();
    }
}
