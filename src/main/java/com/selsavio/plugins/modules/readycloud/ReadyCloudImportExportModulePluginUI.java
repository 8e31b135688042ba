/*
 * Supplies the ReadyCloud module's menus: a stores menu built from the module and one plugin menu
 * entry under the stores menu, shown only once the module has an account.
 */
package com.selsavio.plugins.modules.readycloud;

import com.selsavio.importing.ui.StoresMenu;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudImportExportModulePluginUI extends PluginUI {
	public ReadyCloudImportExportModulePluginUI(@NotNull ReadyCloudImportExportModule plugin) {
		super(plugin);
	}

	public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
		// The cast relies on the constructor accepting only a ReadyCloudImportExportModule.
		return new StoresMenu(parent, (ReadyCloudImportExportModule)plugin).getMenu();
	}

	public PluginMenu[] getMenuItems() {
		return new PluginMenu[] {new PluginMenu(PluginMenu.STORES_MENU, (ReadyCloudImportExportModule)plugin)};
	}

	public boolean hasMenuItems() {
		return plugin.hasAccount();
	}
}
