/*
 * Provides the auto-emailer's single entry in the automation menu, built from the plugin's send
 * action, and its configuration panel, which is drawn by an EmailerSettingsViewController bound to
 * the plugin.
 */
package com.selsavio.plugins.modules.autoemailer;

import com.selsavio.email.EmailerSettingsViewController;
import com.selsavio.plugins.PluginMenu;
import com.selsavio.plugins.PluginUI;
import com.selsavio.util.gui.SGuiUtil;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;

public class AutoEmailerPluginUI extends PluginUI {

	public AutoEmailerPluginUI(@NotNull AutoEmailerPlugin plugin) {
		super(plugin);
	}

	@Override
	@NotNull
	public PluginMenu[] getMenuItems() {
		return new PluginMenu[]{
				new PluginMenu(PluginMenu.AUTOMATION_MENU, ((AutoEmailerPlugin) plugin))
		};
	}

	@Override
	public Menu buildMenu(Menu parent, ArrayList<MenuDescriptor> adMenus) {
		// Adds items to the given parent rather than making a submenu, and returns that same
		// parent.
		SGuiUtil.buildMenu(parent, ((AutoEmailerPlugin) plugin).getEmailSendAction());
		return parent;
	}

	@Override
	public boolean hasMenuItems() {
		return true;
	}

	@Override
	public void createConfigurationView(@NotNull Composite parent) {
		new EmailerSettingsViewController((AutoEmailerPlugin) plugin, parent);
	}

}
