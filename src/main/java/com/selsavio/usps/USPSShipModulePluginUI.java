/*
 * Provides the USPS module's menus: buildMenu delegates to USPSModuleMenu and returns its
 * drop-down, and getMenuItems returns one PluginMenu built from 4021 and the module.
 */
package com.selsavio.usps;

import com.selsavio.cordage.usps.USPSShipModule;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class USPSShipModulePluginUI extends PluginUI {
    public USPSShipModulePluginUI(@NotNull USPSShipModule plugin) {
        super(plugin);
    }

    @Override
    @NotNull
    public Menu buildMenu(@NotNull Menu parent, @NotNull ArrayList<PluginUI.MenuDescriptor> adMenus) {
        USPSModuleMenu menu = new USPSModuleMenu(parent, (USPSShipModule)plugin, adMenus);
        return menu.getMenu();
    }

    @Override
    @NotNull
    public PluginMenu[] getMenuItems() {
        return new PluginMenu[] {
                new PluginMenu(4021, (USPSShipModule)plugin)
        };
    }

    /**
     * Always true, in step with the one-entry array from getMenuItems.
     */
    @Override
    public boolean hasMenuItems() {
        return true;
    }
}
