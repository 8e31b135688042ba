/*
 * Supplies the APC module's menu: one entry under the shipping menu, whose contents ApcModuleMenu
 * builds from the parent menu and the extra menu descriptors.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class ApcShipModulePluginUI extends PluginUI {

  public ApcShipModulePluginUI(@NotNull ApcShipModule plugin) {
    super(plugin);
  }

  @NotNull
  public Menu buildMenu(@NotNull Menu parent, @NotNull ArrayList<MenuDescriptor> adMenus) {
    // The cast holds because the constructor only accepts an ApcShipModule.
    return new ApcModuleMenu(parent, (ApcShipModule) plugin, adMenus).getMenu();
  }

  @NotNull
  public PluginMenu[] getMenuItems() {
    return new PluginMenu[] {new PluginMenu(PluginMenu.SHIPPING_MENU, (ApcShipModule) plugin)};
  }

  public boolean hasMenuItems() {
    return true;
  }
}
