/*
 * Supplies the ship type plugin's user interface hooks. It reports that the plugin has menu items
 * and offers one entry under the automation menu. It fills a parent menu from the plugin's
 * converter. It builds the configuration panel by pairing a new ConfigurationView with a
 * controller bound to the plugin and its rule-based converter. The casts to ShipTypePlugin hold
 * because the constructor only accepts that type.
 */
package com.selsavio.plugins.modules.shiptype;

import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;
import com.selsavio.plugins.modules.shiptype.ui.ConfigurationView;
import com.selsavio.plugins.modules.shiptype.ui.ConfigurationViewController;
import com.selsavio.util.gui.SGuiUtil;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

/**
 * Interface for the ShipType Plugin.
 */
public class ShipTypePluginUI extends PluginUI {

	public ShipTypePluginUI(@NotNull ShipTypePlugin plugin) {
		super(plugin);
	}

	@Override
	public boolean hasMenuItems() {
		return true;
	}

	/**
	 * Return array of menu descriptions for this module.
	 * 
	 * @return Array of menu description items.
	 */
	@Override
	public PluginMenu[] getMenuItems() {
		return new PluginMenu[] { new PluginMenu(PluginMenu.AUTOMATION_MENU, (ShipTypePlugin) plugin) };
	}

	@Override
	public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
		// SGuiUtil fills the given parent from the converter, and the same parent is returned;
		// adMenus is not read.
		SGuiUtil.buildMenu(parent, ((ShipTypePlugin) plugin).getConverter());
		return parent;
	}
	
	@Override
	public void createConfigurationView(@NotNull Composite parent) {
		ConfigurationView configurationView = new ConfigurationView(parent, SWT.NONE);
		// The controller is not stored here, but its constructor registers listeners on the view,
		// and those listeners keep it reachable while the view's widgets exist.
		new ConfigurationViewController(configurationView, (ShipTypePlugin)plugin, ((ShipTypePlugin)plugin).ruleBasedShipTypeConverter);
	}
}
