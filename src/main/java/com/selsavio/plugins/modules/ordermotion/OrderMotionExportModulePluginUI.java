/*
 * Supplies the module's menu by building an OrderMotionMenu under the given parent, and registers
 * a single entry in the modules menu.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class OrderMotionExportModulePluginUI extends PluginUI {

	public OrderMotionExportModulePluginUI(@NotNull OrderMotionExportModule plugin) {
		super(plugin);
	}

	@Override
	public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
		// The cast holds because the constructor only accepts an OrderMotionExportModule; the menu
		// descriptor list is ignored.
		return new OrderMotionMenu(parent, (OrderMotionExportModule) plugin).getMenu();
	}

	@Override
	public PluginMenu[] getMenuItems() {
		return new PluginMenu[] { new PluginMenu(PluginMenu.MODULES_MENU, (OrderMotionExportModule) plugin) };
	}

	@Override
	public boolean hasMenuItems() {
		return true;
	}

}
