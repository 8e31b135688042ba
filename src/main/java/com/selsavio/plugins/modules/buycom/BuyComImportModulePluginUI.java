/*
 * Supplies the Buy.com module's menus: buildMenu builds a StoresMenu for the module under the
 * given parent, getMenuItems lists one stores-menu entry, and menu items appear only once the
 * module has an account.
 */
package com.selsavio.plugins.modules.buycom;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class BuyComImportModulePluginUI extends PluginUI {

    public BuyComImportModulePluginUI(@NotNull BuyComImportModule plugin) {
        super(plugin);
    }

    public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
        // The adMenus argument is not used; the menu depends only on the parent and the module.
        return new StoresMenu(parent, (BuyComImportModule) plugin).getMenu();
    }

    public PluginMenu[] getMenuItems() {
        return new PluginMenu[] {
            new PluginMenu(PluginMenu.STORES_MENU, (BuyComImportModule)plugin),
        };
    }

    @Override
    public boolean hasMenuItems() {
        // With no account configured, the module shows no menu items.
        return plugin.hasAccount();
    }
}
