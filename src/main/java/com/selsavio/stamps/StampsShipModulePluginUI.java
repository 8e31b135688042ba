/*
 * Menu side of the Stamps plugin. It builds its menu through StampsMenu, passing on the extra menu
 * descriptors, and reports one plugin menu item.
 */
package com.selsavio.stamps;

import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;
import com.selsavio.stamps.ui.StampsMenu;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class StampsShipModulePluginUI extends PluginUI {
    public StampsShipModulePluginUI(@NotNull StampsShipModule plugin) {
        super(plugin);
    }

    @Override
    public Menu buildMenu(@NotNull Menu parent,
                          @NotNull ArrayList<PluginUI.MenuDescriptor> adMenus) {
        // The cast matches the constructor, which only accepts a StampsShipModule.
        return new StampsMenu(parent, (StampsShipModule) plugin, adMenus).getMenu();
    }

    /**
     * Menu items of the shipping plugin.
     */
    @Override
    public @NotNull PluginMenu[] getMenuItems() {
        return new PluginMenu[] { new PluginMenu(4021, (StampsShipModule) plugin) };
    }

    @Override
    public boolean hasMenuItems() {
        // Always true, matching the single item that getMenuItems returns.
        return true;
    }
}
