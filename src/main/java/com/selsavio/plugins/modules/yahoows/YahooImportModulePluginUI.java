/*
 * Gives the Yahoo module one entry under the Stores menu, built by StoresMenu, and shows it only
 * once the module has an account; buildMenu does not use the descriptor list it is passed.
 */
package com.selsavio.plugins.modules.yahoows;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class YahooImportModulePluginUI extends PluginUI {
    public YahooImportModulePluginUI(@NotNull YahooImportModule plugin) {
        super(plugin);
    }

    public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
        return new StoresMenu (parent, (YahooImportModule) plugin).getMenu();
    }

    public PluginMenu[] getMenuItems() {
        return new PluginMenu[]{
                new PluginMenu(PluginMenu.STORES_MENU, ((YahooImportModule) plugin))
        };
    }

    public boolean hasMenuItems() {
        return plugin.hasAccount();
    }
}
