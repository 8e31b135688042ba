/*
 * Supplies the module's menu. It builds a `StoresMenu` inside the given parent menu, declares one
 * stores menu item, and shows items only once the plugin has an account.
 */
package com.selsavio.plugins.modules.volusion;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class VolusionImportModulePluginUI extends PluginUI {
	
    public VolusionImportModulePluginUI(@NotNull VolusionImportModule plugin) {
        super(plugin);
    }

    @Override
	public Menu buildMenu(Menu volusionImportMenu, ArrayList<PluginUI.MenuDescriptor> adMenus) {
        // The `adMenus` list is not used; the stores menu alone makes up this module's menu.
        return new StoresMenu(volusionImportMenu, (VolusionImportModule) plugin).getMenu();
    }

    @Override
	public PluginMenu[] getMenuItems() {
        return new PluginMenu[] {
               new PluginMenu(PluginMenu.STORES_MENU, (VolusionImportModule)plugin),
                
        };
    }

    @Override
	public boolean hasMenuItems() {
        return plugin.hasAccount();
    }
}
