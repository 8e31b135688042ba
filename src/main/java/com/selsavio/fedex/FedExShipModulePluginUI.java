/*
 * Plugin UI of the FedEx module: it builds the module's menu and adds one entry for the module
 * under the shipping menu.
 */
package com.selsavio.fedex;

import com.selsavio.cordage.fedex.FedExShipModule;
import com.selsavio.fedex.ui.ModuleMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin UI of the FedEx module: its menu in the shipping menu location.
 */
public class FedExShipModulePluginUI extends PluginUI {
    public FedExShipModulePluginUI(@NotNull FedExShipModule plugin) {
        super(plugin);
    }

    @Override
    @NotNull
    public Menu buildMenu(@NotNull Menu parent, @NotNull ArrayList<PluginUI.MenuDescriptor> adMenus) {
        return new ModuleMenu(parent, (FedExShipModule) plugin, adMenus).getMenu();
    }

    @Override
    @NotNull
    public PluginMenu[] getMenuItems() {
        // There is a single entry, placed in the shipping menu and tied to this module, so
        // hasMenuItems returning true always matches.
        return new PluginMenu[] { new PluginMenu(PluginMenu.SHIPPING_MENU, (FedExShipModule) plugin) };
    }

    @Override
    public boolean hasMenuItems() {
        return true;
    }
}
