/*
 * Exposes the plugin's UI as a single menu entry under the stores menu, built by FTPMenu in the
 * same way FTPPlugin.buildMenu builds it.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class FTPPluginUI extends PluginUI {

    public FTPPluginUI(@NotNull FTPPlugin plugin) {
        super(plugin);
    }

    @Override
    public PluginMenu[] getMenuItems() {
        return new PluginMenu[] { new PluginMenu(PluginMenu.STORES_MENU, (FTPPlugin)plugin) };
    }

    @Override
    public boolean hasMenuItems() {
        return true;
    }

    @Override
    public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
        // Each call builds a new FTPMenu with fresh items and listeners under the given parent.
        return new FTPMenu(parent, (FTPPlugin)plugin).getMenu();
    }

}
