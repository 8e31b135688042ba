/*
 * Exposes the module to the host UI by declaring one entry under the modules menu. When asked to
 * build that entry, it creates the ReadyReturns cascade under the given parent and returns the
 * cascade's dropdown.
 */
package com.selsavio.plugins.modules.readyreturns;

import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ReadyReturnsModulePluginUI extends PluginUI {
    public ReadyReturnsModulePluginUI(@NotNull ReadyReturnsModule plugin) {
        super(plugin);
    }

    @Override
    public PluginMenu[] getMenuItems() {
        return new PluginMenu[] {
                new PluginMenu(PluginMenu.MODULES_MENU, plugin)
        };
    }

    @Override
    public boolean hasMenuItems() {
        return true;
    }

    @Override
    public org.eclipse.swt.widgets.Menu buildMenu(org.eclipse.swt.widgets.Menu parent, ArrayList<MenuDescriptor> adMenus) {
        return new Menu(parent, (ReadyReturnsModule) plugin).getMenu();
    }
}
