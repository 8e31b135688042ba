package com.selsavio.plugins;

import com.selsavio.cordage.plugins.Plugin;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Menu;

/**
 * 
 * Menu items for plug-ins
 *
 */
public class PluginMenu {
	/**
	 * Location codes for where a plugin menu is placed; values are compared as they stand.
	 */
	public static final int FILE_MENU_IMPORT = 1;
	public static final int FILE_MENU_EXPORT = 2;
	public static final int HELP_MENU_BELOW_ABOUT = 10;
	public static final int MODULES_MENU = 2021;
	public static final int STORES_MENU = 3021;
	public static final int SHIPPING_MENU = 4021;
	public static final int AUTOMATION_MENU = 100;
	private Plugin plugin;
	
	private final int location;
	
	/**Creates a menu for the given plugin at the given location.
	 * @param where
	 */
	public PluginMenu(int where, Plugin p) {
		this.location = where;
		this.plugin = p;
	}
	
	/**
	 * Binds this menu to the given menu
	 * @param parent the SWT menu to bind to.
	 */
	public void bind(Menu parent, ArrayList<PluginUI.MenuDescriptor> adMenus) {
		((PluginUI) plugin.getPluginUI()).buildMenu(parent, adMenus);
	}
	
	public int getLocation() {
		return this.location;
	}
}
