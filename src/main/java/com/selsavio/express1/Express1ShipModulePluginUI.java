/*
 * Gives the Express 1 module the Stamps plugin UI and changes only its menu, which becomes the
 * Express 1 menu.
 */
package com.selsavio.express1;

import com.selsavio.cordage.express1.Express1ShipModule;
import com.selsavio.express1.ui.Express1Menu;
import com.selsavio.plugins.PluginUI;
import com.selsavio.stamps.StampsShipModulePluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

/**
 * Plugin UI of the Express 1 module: the Stamps one with the Express 1 menu.
 */
public class Express1ShipModulePluginUI extends StampsShipModulePluginUI {
    public Express1ShipModulePluginUI(@NotNull Express1ShipModule plugin) {
        super(plugin);
    }

    @Override
    public Menu buildMenu(@NotNull Menu parent, @NotNull ArrayList<PluginUI.MenuDescriptor> adMenus) {
        // The cast depends on plugin being the Express1ShipModule handed to the constructor, the
        // only type it accepts.
        return new Express1Menu(parent, (Express1ShipModule) plugin, adMenus).getMenu();
    }
}
