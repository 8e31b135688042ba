package com.selsavio.plugins.modules.selsavio;

import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

/**
 * Connects the module to the plugin menu system.
 */
public class SelsaVioImportExportModulePluginUI extends PluginUI {

	@NotNull
	private SelsaVioImportExportModule selsaVioImportExportModule;

	public SelsaVioImportExportModulePluginUI(@NotNull SelsaVioImportExportModule selsaVioImportExportModule) {
		super(selsaVioImportExportModule);
		this.selsaVioImportExportModule = selsaVioImportExportModule;
	}

	public boolean hasMenuItems() {
		return true;
	}

	public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
		// Builds a new SelsaVioMenu each time it is called and returns its XML submenu.
		return new SelsaVioMenu(parent, selsaVioImportExportModule).getMenu();
	}

	public PluginMenu[] getMenuItems() {
		// Relies on the plugin given to the constructor being a SelsaVioImportExportModule.
		return new PluginMenu[]{new PluginMenu(PluginMenu.FILE_MENU_EXPORT, (SelsaVioImportExportModule) plugin)};
	}

}
